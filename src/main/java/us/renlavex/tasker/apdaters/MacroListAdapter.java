/*
 * Fills the shared title/subtitle row layout with one macro each, keeping the found TextViews in
 * the row's tag so a recycled row skips findViewById.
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
import us.renlavex.tasker.models.Macro;

/**
 * Rows of macros: the name as title, the summary as subtitle (hidden when empty).
 */
public class MacroListAdapter extends ArrayAdapter<Macro> {

    public MacroListAdapter(Context context, ArrayList<Macro> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Macro model = getItem(position);
        // A null macro or summary gives an empty subtitle, which is hidden below; a null macro
        // also gets an empty title.
        String strSubtitle = (model != null && model.summary != null) ? model.summary : "";

        holder.tvTitle.setText(model != null ? model.name : "");
        holder.tvSubtitle.setText(strSubtitle);
        // GONE rather than INVISIBLE, so a row without a summary takes no subtitle space.
        holder.tvSubtitle.setVisibility((strSubtitle.length() > 0 ? View.VISIBLE : View.GONE));

        return convertView;
    }

    /**
     * Built once per inflated row and reused with it.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolder(View parent) {
            tvTitle = (TextView) parent.findViewById(R.id.lblTitle);
            tvSubtitle = (TextView) parent.findViewById(R.id.lblSubtitle);
        }
    }
}
