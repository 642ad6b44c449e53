/*
 * Shows CodeInfo entries as title/subtitle rows, with an icon for the code's signal kind. getCount
 * and getItem read directly from mArray, the list given to the constructor, so the rows follow
 * that list's current contents. getView resets a recycled row and then builds the title, subtitle,
 * title colour and icon from the CodeInfo at that position.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.ArrayList;

import us.renlavex.tasker.R;

/**
 * - Adapter being used to populate a listview with a list of codeInfos
 * - Uses title_subtitle_list_item layout as each row's layout
 */
public class CodeListAdapter extends ArrayAdapter<CodeInfo> {
    Context mContext;

    /**
     * Custom adapter constructor
     * @param context
     * @param objects
     */
    public CodeListAdapter(Context context, ArrayList<CodeInfo> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
        // The caller's list object itself is kept, not a copy; later changes to it show on the
        // next redraw.
        mArray = objects;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    @Nullable
    public CodeInfo getItem(int position) {
        // A position outside mArray throws IndexOutOfBoundsException; null comes back only when
        // the list holds a null entry.
        return mArray.get(position);
    }

    ArrayList<CodeInfo> mArray;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.tvTitle.setText("");
        holder.tvSubtitle.setText("");
        // A reused row may still show the previous code's icon and text, so all of them are
        // cleared before binding.
        holder.tvSubtitle.setVisibility(View.INVISIBLE);
        holder.imvIcon.setVisibility(View.GONE);

        CodeInfo codeInfo = getItem(position);
        if (codeInfo != null) {
            boolean isComboCode = codeInfo.checkComboCode();

            // Every row uses the same title colour from the settings_subtitle resource.
            int titleColor = getContext().getResources().getColor(R.color.settings_subtitle);

            String strTitle = codeInfo.toString();
            if (isComboCode) {
                // A combo code gets the literal token " {fa-magic}" appended to its title text.
                strTitle += " {fa-magic}";
            }

            String strSubtitle = codeInfo.extraDebugString();



            // These checks are not exclusive. When more than one holds, the later image wins, so
            // 315 MHz beats 433 MHz, which beats IR. When none holds, the icon stays GONE.
            if (codeInfo.checkIRCode()) {
                holder.imvIcon.setVisibility(View.VISIBLE);
                holder.imvIcon.setImageResource(R.drawable.ic_ir);
            }

            if (codeInfo.check433MhzCode()) {
                holder.imvIcon.setVisibility(View.VISIBLE);
                holder.imvIcon.setImageResource(R.drawable.ic_rf_433);
            }

            if (codeInfo.check315MhzCode()) {
                holder.imvIcon.setVisibility(View.VISIBLE);
                holder.imvIcon.setImageResource(R.drawable.ic_rf_315);
            }


            holder.tvTitle.setText(strTitle);
            holder.tvTitle.setTextColor(titleColor);
            holder.tvSubtitle.setText(strSubtitle);
            // An empty debug string hides the subtitle with INVISIBLE, so it still takes up its
            // space in the layout.
            holder.tvSubtitle.setVisibility((strSubtitle.length() > 0 ? View.VISIBLE : View.INVISIBLE));
        }



        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
        ImageView imvIcon;

        public ViewHolder(View parent) {
            tvTitle = (TextView)parent.findViewById(R.id.lblTitle);
            tvSubtitle = (TextView)parent.findViewById(R.id.lblSubtitle);
            // The icon view is the one with id lblPlayIcon in the row layout.
            imvIcon = (ImageView)parent.findViewById(R.id.lblPlayIcon);
        }
    }
}
