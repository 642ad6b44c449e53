/*
 * Shows a dialog with four command-type buttons and sends each tap to one of the abstract
 * callbacks, so a subclass decides what each choice does. show() builds the dialog from a custom
 * layout, wires the buttons and then displays it. Each handler runs its callback first and only
 * then dismisses the dialog.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

public abstract class DialogSelectCommandType {
    private Context mContext;

    public DialogSelectCommandType(Context context) {
        mContext = context;
    }

    /**
     * Subclasses implement these four hooks, and each tap calls exactly the one that matches the
     * pressed button.
     */
    abstract public void onMacroClick();

    abstract public void onTaskerTaskClick();

    abstract public void onHttpRequestClick();

    abstract public void onDeviceControlClick();

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_command_type, true);
        // With auto-dismiss off, the dialog stays open until one of the handlers below dismisses
        // it.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        View view = materialDialog.getCustomView();
        // If the layout yields no custom view, no listeners are set and the dialog is never shown.
        if (view != null) {
            Button btnDeviceControl = (Button) view.findViewById(R.id.btn_cmd_type_device_control);
            Button btnMacro = (Button) view.findViewById(R.id.btn_cmd_type_macro);
            Button btnTaskerTask = (Button) view.findViewById(R.id.btn_cmd_type_tasker_task);
            Button btnHttpRequest = (Button) view.findViewById(R.id.btn_cmd_type_http);

            // Set click listeners
            btnDeviceControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before dismiss, so it still sees the dialog open; the
                    // other three handlers keep the same order.
                    onDeviceControlClick();
                    materialDialog.dismiss();
                }
            });

            btnMacro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMacroClick();
                    materialDialog.dismiss();
                }
            });

            btnTaskerTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskerTaskClick();
                    materialDialog.dismiss();
                }
            });

            btnHttpRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHttpRequestClick();
                    materialDialog.dismiss();
                }
            });

            materialDialog.show();
        }
    }


}
