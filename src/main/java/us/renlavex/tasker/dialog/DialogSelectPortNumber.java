/*
 * Shows a port field prefilled from SettingsManager, with its own OK and Cancel buttons. OK parses
 * the trimmed text and passes it to onComplete only if it lies in 1 to 65535. Any other entry
 * marks the field with an error and keeps the dialog open. Storing the port is left to onComplete.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Dialog asking for the web server port, prefilled with the saved one. OK with a port from 1 to
 * 65535 calls onComplete; Cancel calls nothing.
 */
public abstract class DialogSelectPortNumber {
    private Context mContext;

    public DialogSelectPortNumber(Context context) {
        mContext = context;
    }

    abstract public void onComplete(int port);

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_port_number, true);
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        View view = materialDialog.getCustomView();
        if (view != null) {
            final EditText edtPortNumber = (EditText) view.findViewById(R.id.edtPortNumber);
            edtPortNumber.setText(String.valueOf(SettingsManager.getInstance(mContext).getWebServerPort()));

            view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int port;
                    try {
                        // Empty or non-numeric text, such as "abc", falls back to 0, which the
                        // range check below rejects.
                        port = Integer.parseInt(edtPortNumber.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        port = 0;
                    }
                    // Ports run from 1 to 65535: 8080 passes, while 0 or 70000 set the error.
                    if (port < 1 || port > 65535) {
                        edtPortNumber.setError(mContext.getString(R.string.dialog_port_number_title));
                        // Returning here keeps the dialog open for a correction.
                        return;
                    }
                    onComplete(port);
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes without calling onComplete.
                    materialDialog.dismiss();
                }
            });

            materialDialog.show();
        }
    }
}
