/*
 * Fills the title/subtitle row layout with one Tasker task each; the found TextViews ride in the
 * row's tag so recycled rows reuse them.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.tasker.TaskerTask;

/**
 * Rows of Tasker tasks: the task name (else its uuid) as title, the project name as subtitle
 * (hidden when empty).
 */
public class TaskerTaskListAdapter extends ArrayAdapter<TaskerTask> {

    public TaskerTaskListAdapter(Context context, ArrayList<TaskerTask> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        TaskerTask model = getItem(position);
        // Both start empty, so a null item still renders as an empty row.
        String strTitle = "";
        String strSubtitle = "";
        if (model != null) {
            // A task without original_name is titled by its uuid instead; the project name is the
            // subtitle only when it is set.
            strTitle = model.original_name != null ? model.original_name : model.uuid;
            if (model.project_name != null) {
                strSubtitle = model.project_name;
            }
        }

        holder.tvTitle.setText(strTitle);
        holder.tvSubtitle.setText(strSubtitle);
        // GONE, so a task without project_name shows only the title line.
        holder.tvSubtitle.setVisibility((strSubtitle.length() > 0 ? View.VISIBLE : View.GONE));

        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolder(View parent) {
            tvTitle = (TextView) parent.findViewById(R.id.lblTitle);
            tvSubtitle = (TextView) parent.findViewById(R.id.lblSubtitle);
        }
    }
}
