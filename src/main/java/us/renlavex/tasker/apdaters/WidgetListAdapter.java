/*
 * Lists app widgets by their integer ids, showing each as an icon, a title and a subtitle that
 * describes what the widget runs. For each id, getView first asks DataManager for a Widget. If
 * there is none, it assembles one from the title, icon, code and device stored for that id in
 * SettingsManager. The icon is decoded from a file path or resolved by reflection against
 * R.mipmap. The subtitle names a macro, a Tasker task or a plugin description, in that order of
 * preference. A null id or an id of zero or less gives a blank row with the launcher icon.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.plugin.PluginBundleManager;

/**
 * List adapter for widgets (just an array list of app widget ids)
 *
 */
public class WidgetListAdapter extends ArrayAdapter<Integer> {
    private Context mContext;

    public WidgetListAdapter(Context context, ArrayList<Integer> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_widget_list, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Integer widgetId = getItem(position);

        // Only positive ids are looked up; anything else goes to the blank branch at the end.
        if (widgetId != null && widgetId > 0) {
            Widget widgetModel = DataManager.getInstance().getWidgetByWidgetID(widgetId);

            if (widgetModel == null) {
                // build a model from the values stored in settings
                widgetModel = new Widget();
                // Only title, icon, codeInfo and deviceInfo are filled here from the per-id
                // settings values.
                widgetModel.title = SettingsManager.getInstance(mContext).getWidgetTitle(widgetId);
                widgetModel.iconResourceName = SettingsManager.getInstance(mContext).getWidgetIcon(widgetId);
                widgetModel.codeInfo = SettingsManager.getInstance(mContext).getWidgetCodeInfo(widgetId);
                widgetModel.deviceInfo = SettingsManager.getInstance(mContext).getWidgetDeviceInfo(widgetId);
            }

            String strTitle;
            String strSubtitle;

            // load image from image resource reference
            if (widgetModel.iconResourceName != null && widgetModel.iconResourceName.length() > 0) {

                try {
                    // file paths are decoded, other names are looked up in R.mipmap
                    if (widgetModel.iconResourceName.startsWith("/") || widgetModel.iconResourceName.startsWith("file://")) {
                        String path = widgetModel.iconResourceName.startsWith("file://") ? Uri.parse(widgetModel.iconResourceName).getPath() : widgetModel.iconResourceName;
                        // decodeFile returns null for an unreadable file rather than throwing, and
                        // setting a null bitmap clears the icon.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        holder.imgIcon.setImageBitmap(bitmap);
                    } else {
                        Class resClass = R.mipmap.class;
                        // The name must exactly match an R.mipmap field. An unknown name throws
                        // and is caught below, which shows the launcher icon. An empty name keeps
                        // whatever the recycled row showed.
                        Field field = resClass.getDeclaredField(widgetModel.iconResourceName);
                        // R.mipmap fields are static ints, so getInt takes null as the instance.
                        int iconResourceId = field.getInt(null);
                        holder.imgIcon.setImageResource(iconResourceId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, whether a missing field, an access error or a bad URI,
                    // falls back to the launcher icon.
                    holder.imgIcon.setImageResource(R.drawable.ic_launcher);
                }
            }

            // load title, might be empty (null)
            strTitle = mContext.getString(R.string.widget_no_title);
            // A whitespace-only title is treated as no title and falls back to widget_no_title.
            if (widgetModel.title != null && widgetModel.title.trim().length() > 0) {
                strTitle = widgetModel.title;
            }

            // generate subtitle display string
            strSubtitle = null;
            // A macroUUID whose macro is missing or unnamed shows invalid_macro instead of falling
            // through to the Tasker or plugin branches.
            if (widgetModel.macroUUID != null) {
                Macro macro = DataManager.getInstance().getMacroByUUID(widgetModel.macroUUID);
                if (macro != null && macro.name != null) {
                    strSubtitle = mContext.getString(R.string.executing_scene, macro.name);
                } else {
                    strSubtitle = mContext.getString(R.string.invalid_macro);
                }
            } else if (widgetModel.taskerTaskUUID != null) {
                // The stored task value is inserted directly into the executing_tasker_task format
                // string.
                strSubtitle = mContext.getString(R.string.executing_tasker_task, widgetModel.taskerTaskUUID);
            } else {
                // The plugin description may be null, and in that case the subtitle is collapsed
                // below.
                strSubtitle = PluginBundleManager.generateShortDescription(mContext, widgetModel.deviceInfo, widgetModel.codeInfo);
            }

            // populate display labels
            holder.tvTitle.setText(strTitle);
            if (strSubtitle != null) {
                holder.tvSubtitle.setText(strSubtitle);
                holder.tvSubtitle.setVisibility(View.VISIBLE);
            } else {
                holder.tvSubtitle.setVisibility(View.GONE);
            }
        } else {
            // This branch resets the icon and texts but does not touch the subtitle's visibility,
            // which stays as the recycled row had it.
            holder.imgIcon.setImageResource(R.drawable.ic_launcher);
            holder.tvTitle.setText("");
            holder.tvSubtitle.setText("");
        }



        return convertView;
    }

    @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
        ImageView imgIcon;

        public ViewHolder(View parent) {
            // The icon, title and subtitle views are found once per inflated row and reused
            // through the view's tag.
            imgIcon = (ImageView)parent.findViewById(R.id.imgIcon);
            tvTitle = (TextView)parent.findViewById(R.id.lblTitle);
            tvSubtitle = (TextView)parent.findViewById(R.id.lblSubtitle);
        }
    }
}
