/*
 * Shows a custom-view dialog with five cloud service buttons, each wired to its own abstract
 * callback. autoDismiss is off, so only the button handlers close the dialog. Each handler runs
 * the subclass callback first and dismisses afterwards. Callers subclass, implement the five
 * callbacks and call show.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

/**
 * Dialog offering five cloud storage services to pick a file from. Subclasses handle each choice
 * through the abstract callbacks.
 */
public abstract class DialogSelectCloudResource {
    private Context mContext;

    public DialogSelectCloudResource(Context context) {
        mContext = context;
    }

    abstract public void onGoogleDriveClick();

    abstract public void onOneDriveClick();

    abstract public void onDropboxClick();

    abstract public void onAmazonCloudDriveClick();

    abstract public void onBoxClick();

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_cloud_resource, true);
        // Closing is left entirely to the button handlers below.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        // If the layout gives no custom view, no listener is set and the dialog is never shown.
        View view = materialDialog.getCustomView();
        if (view != null) {
            view.findViewById(R.id.btn_cloud_google_drive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button follows this order: callback first, then dismiss; a callback
                    // that throws never reaches dismiss, so the dialog stays open.
                    onGoogleDriveClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_cloud_one_drive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOneDriveClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_cloud_dropbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDropboxClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_cloud_amazon_cloud_drive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAmazonCloudDriveClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_cloud_box).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBoxClick();
                    materialDialog.dismiss();
                }
            });

            // Shown only after all five listeners are attached.
            materialDialog.show();
        }
    }
}
