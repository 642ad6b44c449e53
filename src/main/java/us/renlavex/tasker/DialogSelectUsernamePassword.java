/*
 * Subclasses supply onComplete. Callers construct the dialog with the current credentials and then
 * call show, which builds it, fills both fields and wires the layout's own OK and Cancel buttons
 * before displaying it. The stored values are only read once, when show runs.
 */
package us.renlavex.tasker;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog asking for a username and a password, prefilled with the given ones. OK calls onComplete
 * with both texts, authentication enabled when neither is empty; Cancel calls nothing.
 */
public abstract class DialogSelectUsernamePassword {
    private Context mContext;
    private String mUsername;
    private String mPassword;

    public DialogSelectUsernamePassword(Context context, String username, String password) {
        mContext = context;
        mUsername = username;
        mPassword = password;
    }

    abstract public void onComplete(String username, String password, boolean isAuthEnabled);

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_username_password, true);
        // Automatic dismissal is off because the layout's own buttons close the dialog; each
        // listener calls dismiss itself.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        View view = materialDialog.getCustomView();
        // Without the custom view nothing is wired and the dialog is never shown.
        if (view != null) {
            final EditText edtUsername = (EditText) view.findViewById(R.id.edtUsername);
            final EditText edtPassword = (EditText) view.findViewById(R.id.edtPassword);
            edtUsername.setText(mUsername);
            edtPassword.setText(mPassword);

            view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String username = edtUsername.getText().toString();
                    String password = edtPassword.getText().toString();
                    // The texts are passed untrimmed. Authentication counts as enabled only when
                    // both are non-empty, e.g. a username with an empty password reports false.
                    onComplete(username, password, !username.isEmpty() && !password.isEmpty());
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            });

            materialDialog.show();
        }
    }
}
