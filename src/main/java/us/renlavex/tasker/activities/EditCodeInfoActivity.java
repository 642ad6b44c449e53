/*
 * Loads the CodeInfo named by the "codeId" extra, fills the name and remote-name fields, and
 * offers the remote names already in use as completions. On Done, the name is validated and the
 * entry is stored through DataManager with RESULT_OK.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

/**
 * Edits the name and remote name of a stored code (extra "codeId"); the code itself is shown
 * read-only and can be tested on a device.
 */
public class EditCodeInfoActivity extends AbstractPluginActivity {

    private CodeInfo mCodeInfo;
    private EditText edtCodeName;
    private AutoCompleteTextView acRemoteName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCodeInfo = DataManager.getInstance().getCodeInfoWithId(getIntent().getStringExtra("codeId"));
        // An unknown id closes the screen at once, before any layout is set.
        if (mCodeInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_code_info);

        edtCodeName = (EditText) findViewById(R.id.edtCodeNameValue);
        acRemoteName = (AutoCompleteTextView) findViewById(R.id.ac_remote_name);
        edtCodeName.setText(mCodeInfo.name);
        acRemoteName.setText(mCodeInfo.remoteName);
        ((TextView) findViewById(R.id.txtCodeValue)).setText(mCodeInfo.code);

        // Distinct remote names of all stored codes feed the completion list, in first-seen order,
        // skipping nulls. For example, codes with remotes TV, TV and Amp give [TV, Amp].
        List<String> remoteNames = new ArrayList<>();
        for (CodeInfo code : DataManager.getInstance().getCodeInfoArrayList()) {
            if (code.remoteName != null && !remoteNames.contains(code.remoteName)) {
                remoteNames.add(code.remoteName);
            }
        }
        acRemoteName.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, remoteNames));

        findViewById(R.id.btnTestCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptSelectDeviceForTestCode(mCodeInfo);
            }
        });
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // The name is trimmed before the empty check, so a name of spaces alone is rejected and
        // nothing is stored.
        String codeName = edtCodeName.getText().toString().trim();
        if (codeName.isEmpty()) {
            showToastErrorMessage(getString(R.string.validation_please_enter_name));
            return;
        }
        // A changed name is marked renamed, so a later import keeps it.
        if (!codeName.equals(mCodeInfo.name)) {
            mCodeInfo.name = codeName;
            mCodeInfo.renamed = true;
        }
        // The remote name is not validated and may be saved empty.
        mCodeInfo.remoteName = acRemoteName.getText().toString().trim();
        DataManager.getInstance().addOrUpdateCodeInfo(mCodeInfo);
        // RESULT_OK is set only on a successful save; Cancel finishes with the default cancelled
        // result.
        setResult(RESULT_OK);
        finish();
    }
}
