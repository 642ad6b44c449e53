/*
 * Shows a custom-view dialog with five buttons for where a widget icon comes from: cloud storage,
 * a local file, the camera, the gallery or the built-in set. Each button calls its abstract
 * callback and then dismisses. autoDismiss is off, so those handlers are the only way the dialog
 * closes. Subclasses implement the five callbacks and call show.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renlavex.tasker.R;

/**
 * Dialog offering the five sources of a widget icon. Subclasses handle each choice through the
 * abstract callbacks.
 */
public abstract class DialogSelectWidgetIconResource {
    private Context mContext;

    public DialogSelectWidgetIconResource(Context context) {
        mContext = context;
    }

    abstract public void onCloudStorageClick();

    abstract public void onLocalFileClick();

    abstract public void onCameraClick();

    abstract public void onGalleryClick();

    abstract public void onBuiltIconClick();

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_widget_icon_resource, true);
        // The dialog closes only through the button handlers below.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        // Without a custom view no listener is attached and nothing is shown.
        View view = materialDialog.getCustomView();
        if (view != null) {
            view.findViewById(R.id.btn_icon_cloud_storage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Callback first, then dismiss, as on every button here; an exception in the
                    // callback leaves the dialog open.
                    onCloudStorageClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_icon_local_file).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLocalFileClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_icon_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCameraClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_icon_gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGalleryClick();
                    materialDialog.dismiss();
                }
            });

            view.findViewById(R.id.btn_icon_built_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuiltIconClick();
                    materialDialog.dismiss();
                }
            });

            // Shown only once all five buttons are wired.
            materialDialog.show();
        }
    }
}
