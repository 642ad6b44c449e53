/*
 * Reuses the macro list as a picker: tapping a macro returns its uuid to the caller instead of
 * opening the editor.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.Macro;

public class SelectMacroActivity extends MacroListActivity {
    /**
     * Result extra key holding the picked macro's uuid.
     */
    public static final String BUNDLE_EXTRA_STRING_MACRO_UUID = "BUNDLE_EXTRA_STRING_MACRO_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initialiseUI() {
        super.initialiseUI();

        // findViewById can return null here, so the instruction text is set only when the label
        // exists.
        TextView lblInstruction = (TextView) findViewById(R.id.lblInstruction);
        if (lblInstruction != null){
            lblInstruction.setText(R.string.scene_list_select_instruction);
        }

        // Replaces the tap listener set by super.initialiseUI; a macro with a uuid sets RESULT_OK
        // with that uuid and finishes, while a null model or uuid leaves the screen open.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < dataArray.size()) {
                    us.renlavex.tasker.models.Macro model = dataArray.get(position);
                    if (model != null && model.uuid != null) {
                        Intent data = new Intent();
                        data.putExtra(BUNDLE_EXTRA_STRING_MACRO_UUID, model.uuid);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });
    }
}
