/*
 * Builds a Livolo remote code from a numeric remote ID and one of four buttons, shows it, lets the
 * user try it on a device, and saves it under a name and remote name. onCreate runs initUI, then
 * initEvent, then regenerateCode. Each edit of the ID field and each button change calls
 * regenerateCode, which rewrites the code text view. Save and test both read the code back from
 * that view, so it is the state the handlers share.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.broadlinksdkdemo.CodeInfo;
import com.joanzapata.iconify.widget.IconButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Random;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.utils.AnimationUtils;
import us.renlavex.tasker.utils.CodeFormatUtils;
import us.renlavex.tasker.utils.ToastUtil;

public class AddLivoloCodeActivity extends AbstractPluginActivity {
    public static final String TAG = "AddLivoloCodeActivity";
    private EditText edtCodeName, edtRemoteId;
    private TextView tvCodeValueBroadlink;
    private IconButton ibTest;

    private SegmentedGroup segButtonId;

    private AutoCompleteTextView acRemoteName;
    private ArrayList<String> remoteNames;

    private int mRemoteId;
    private int mRemoteButtonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_livolo_code);

        initUI();
        initEvent();

        regenerateCode();
    }

    /**
     * Picks a random starting remote ID: nextInt(9000000) gives 0 to 8999999, and the +1 makes it
     * 1 to 9000000, so it always passes the positive check in regenerateCode. The ID text is set
     * before initEvent adds its watcher, so this sets no code; onCreate calls regenerateCode
     * itself for that.
     */
    public void initUI() {
        // Remote ID start at 1
        this.mRemoteId = new Random().nextInt(9000000) + 1;
        this.mRemoteButtonId = 0;

        edtCodeName = (EditText) findViewById(R.id.edtCodeNameValue);
        edtRemoteId = (EditText) findViewById(R.id.edtRemoteId);
        acRemoteName = (AutoCompleteTextView) findViewById(R.id.ac_remote_name);

        tvCodeValueBroadlink = (TextView) findViewById(R.id.txtCodeValue);
        ibTest = (IconButton) findViewById(R.id.btnTestCode);

        // Set default values
        edtRemoteId.setText(String.valueOf(mRemoteId));
    }

    public void initEvent() {
        // Build auto complete source data based on existing code
        this.remoteNames = new ArrayList<>();
        // Collects each distinct non-null remote name from the stored codes, in first-seen order,
        // so the suggestions show no duplicates.
        ArrayList<CodeInfo> codeInfos = DataManager.getInstance().getCodeInfoArrayList();
        for (CodeInfo codeInfo : codeInfos) {
            if (codeInfo.remoteName != null && !remoteNames.contains(codeInfo.remoteName)) {
                remoteNames.add(codeInfo.remoteName);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, remoteNames);
        acRemoteName.setAdapter(adapter);

        // Handle event: remote id change
        edtRemoteId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke, including a cleared or half-typed field; regenerateCode
                // hides the code until the text parses to a positive number.
                regenerateCode();
            }
        });

        // Handle event: remote button id change
        segButtonId = (SegmentedGroup) findViewById(R.id.livolo_button_segment);
        // The segmented group is looked up here rather than in initUI, so onButtonIdChanged can
        // only fire after initEvent has run.
        segButtonId.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                onButtonIdChanged(checkedId);
            }
        });

        // Handle test event button
        ibTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnTestClicked();
            }
        });
    }

    @Override
    protected void onMenuItemSaveClicked() {
        // Nothing is stored and the screen stays open unless validation passes; the code saved is
        // the text currently shown.
        if (validateEverything()) {
            String codeName = edtCodeName.getText().toString().trim();
            String codeString = tvCodeValueBroadlink.getText().toString();
            String remoteName = acRemoteName.getText().toString().trim();
            CodeInfo codeInfo = new CodeInfo(codeName, codeString, null);
            codeInfo.remoteName = remoteName;

            DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);
            finish();
        }
    }

    /**
     * Returns true only when the name is non-blank and the shown code starts with "b2". A missing
     * name shakes the field and shows a toast; a bad code only shakes the code view.
     */
    private boolean validateEverything() {
        boolean valid = false;
        String codename = edtCodeName.getText().toString().trim();

        if (codename.isEmpty()) {
            AnimationUtils.shakeAnimationView(this, edtCodeName, 456);
            String message = getResources().getString(R.string.validation_please_enter_name);
            ToastUtil.showErrorMessageWithSuperToast(AddLivoloCodeActivity.this, message, TAG);
        } else {
            // Also catches the empty code left by an invalid remote ID, since "" does not start
            // with "b2".
            if (!tvCodeValueBroadlink.getText().toString().startsWith("b2")) {
                AnimationUtils.shakeAnimationView(this, tvCodeValueBroadlink, 456);
            } else {
                // Seems everything is valid
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Maps the selected radio to a button index from 0 to 3. Any other id, such as radio_a or a
     * cleared group, falls to 0.
     */
    private void onButtonIdChanged(@IdRes int checkedId) {
        switch (checkedId) {
            case R.id.radio_b:
                this.mRemoteButtonId = 1;
                break;
            case R.id.radio_c:
                this.mRemoteButtonId = 2;
                break;
            case R.id.radio_d:
                this.mRemoteButtonId = 3;
                break;
            default:
                this.mRemoteButtonId = 0;
                break;
        }

        regenerateCode();
    }

    private void onBtnTestClicked() {
        // Regenerates first so the test uses the ID currently in the field. If the code is empty,
        // nothing happens and no message is shown.
        regenerateCode();

        String codeString = tvCodeValueBroadlink.getText().toString();
        if (!codeString.isEmpty()) {
            String testName = edtCodeName.getText().toString();
            if (testName.isEmpty()) {
                testName = getString(R.string.test_code_name);
            }

            CodeInfo testCodeInfo = new CodeInfo();
            testCodeInfo.name = testName;
            testCodeInfo.code = codeString;
            promptSelectDeviceForTestCode(testCodeInfo);
        }
    }

    /**
     * Parsing fails for empty, non-numeric or out-of-int-range text, leaving newRemoteId at 0. For
     * example, "12345" becomes remote 12345, while "-5" or "abc" clears and hides the code.
     */
    private void regenerateCode() {
        int newRemoteId = 0;
        try {
            newRemoteId = Integer.parseInt(edtRemoteId.getText().toString().trim());
        } catch (Exception e) {
            // Ignore
        }

        if (newRemoteId <= 0) {
            // Remote ID is not valid
            tvCodeValueBroadlink.setText("");
            tvCodeValueBroadlink.setVisibility(View.GONE);
        } else {
            // mRemoteId changes only on valid input, so after an invalid entry it still holds the
            // last good ID.
            mRemoteId = newRemoteId;
            String broadlinkCodeString = CodeFormatUtils.generateLivoloCode(mRemoteId, mRemoteButtonId);

            Log.d(TAG, "Generated code: " + broadlinkCodeString);
            // Hiding versus showing this view is what validateEverything and onBtnTestClicked rely
            // on, through its text.
            tvCodeValueBroadlink.setText(broadlinkCodeString);
            tvCodeValueBroadlink.setVisibility(View.VISIBLE);
        }
    }
}
