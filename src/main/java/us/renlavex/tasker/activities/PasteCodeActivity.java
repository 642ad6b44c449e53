/*
 * Turns a pasted string, a catalogue pick or a learned code into the selected code, then stores it
 * under a name on save. extractDataFromIntent picks the source from the intent extras. Pasted and
 * catalogue codes both pass through selectPastedCode, which converts Pronto text and hands the
 * result to selectCode. onMenuItemSaveClicked then reads the shared selectedCodeInfo. A code
 * DataManager already knows by id just closes the screen; any other code goes through a naming
 * dialog and is stored with addOrUpdateCodeInfo.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.RemoteCode;
import us.renlavex.tasker.utils.CodeFormatUtils;

/**
 * Adds a code: pasted (Broadlink hex or Pronto 0000…), picked in the code catalogue (extra
 * "BROSWE_SELECTED_CODE") or learned on a device (extra "learnCode"). EditActivity brings the
 * device row, Learn and Test.
 */
public class PasteCodeActivity extends EditActivity {

	@Override
	protected void extractDataFromIntent(Intent intent) {
		// The parent runs first, so its state is in place before a code is selected here.
		super.extractDataFromIntent(intent);
		if (intent.hasExtra("BROSWE_SELECTED_CODE")) {
			// The extra holds a RemoteCode as JSON; its title becomes the code name and its
			// command the code text.
			RemoteCode remoteCode = mGson.fromJson(intent.getStringExtra("BROSWE_SELECTED_CODE"), RemoteCode.class);
			selectPastedCode(remoteCode.title, remoteCode.command);
		}
		else if (!intent.getBooleanExtra("learnCode", false)) {
			// With neither extra set, the screen opens on the paste prompt; a learn request gets
			// no prompt.
			new MaterialDialog.Builder(this)
					.title(R.string.paste_code)
					.content(R.string.paste_code_instruction)
					.inputType(InputType.TYPE_CLASS_TEXT)
					.input("", "", false, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							// A pasted code has no name yet, so the name is asked for on save.
							selectPastedCode(null, input.toString());
						}
					})
					.positiveText(R.string.ok)
					.negativeText(R.string.cancel)
					.show();
		}
	}

	private void selectPastedCode(String name, String code) {
		// Trimming first lets a Pronto string with leading spaces still match the "0000" prefix.
		code = code.trim();
		if (code.startsWith("0000")) {
			code = CodeFormatUtils.convertCodePronto2Broadlink(code);
		}
		// Text without the Pronto prefix is taken as Broadlink hex as typed; a conversion that
		// gives null or an empty string is refused with a toast and nothing is selected.
		if (code == null || code.isEmpty()) {
			showToastErrorMessage(getString(R.string.paste_code_invalid));
		}
		else {
			selectCode(new CodeInfo(name, code, null));
		}
	}

	@Override
	protected void onMenuItemSaveClicked() {
		if (selectedCodeInfo == null) {
			showToastErrorMessage(getString(R.string.validation_please_select_valid_code));
		}
		else if (DataManager.getInstance().getCodeInfoWithId(selectedCodeInfo.id) != null) {
			// A learned code is stored when it is named
			setResult(RESULT_OK);
			finish();
		}
		else {
			// The dialog is prefilled with the current name, so a catalogue title can be kept or
			// changed; the remote name may be left empty.
			View view = getLayoutInflater().inflate(R.layout.dialog_edit_code_name, null);
			final EditText edtCodeName = (EditText) view.findViewById(R.id.edt_code_name);
			final AutoCompleteTextView acRemoteName = (AutoCompleteTextView) view.findViewById(R.id.ac_edit_remote_name);
			edtCodeName.setText(selectedCodeInfo.name);
			new MaterialDialog.Builder(this)
					.customView(view, false)
					.title(R.string.edit_code)
					.positiveText(R.string.ok)
					.negativeText(R.string.cancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							String codeName = edtCodeName.getText().toString().trim();
							// An empty name stores nothing and leaves selectedCodeInfo as it was.
							if (codeName.isEmpty()) {
								showToastErrorMessage(getString(R.string.validation_please_enter_name));
							}
							else {
								selectedCodeInfo.name = codeName;
								selectedCodeInfo.remoteName = acRemoteName.getText().toString().trim();
								// Name and remote name are set before the store call so both are
								// saved with the code; only after that does RESULT_OK close the
								// screen.
								DataManager.getInstance().addOrUpdateCodeInfo(selectedCodeInfo);
								setResult(RESULT_OK);
								finish();
							}
						}
					})
					.show();
		}
	}
}
