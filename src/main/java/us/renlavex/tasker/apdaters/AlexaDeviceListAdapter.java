/*
 * Renders a mixed list of DeviceInfo and AlexaDevice items as title/subtitle rows. getView reuses
 * a recycled row through its ViewHolder tag and clears both labels. It then passes the item to the
 * configureWithData overload that matches its runtime type. getViewTypeCount and getItemViewType
 * split rows into two recycling pools, so a row last used for one kind is handed back only for
 * that same kind. Items of any other type stay as blank rows.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.AlexaDevice;

public class AlexaDeviceListAdapter<T> extends ArrayAdapter<T> {
    private Context mContext;

    public AlexaDeviceListAdapter(Context context, ArrayList<T> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        T model = null;
        try {
            // Any exception from getItem, such as a position out of range, is swallowed, and the
            // row is then treated as type 0 instead of failing.
            model = getItem(position);
        } catch (Exception e) {}

        // Type 1 is for AlexaDevice and 0 for everything else, including DeviceInfo and unreadable
        // positions; each value returned must stay below getViewTypeCount.
        return (model != null && model instanceof AlexaDevice) ? 1 : 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // A recycled row may still hold another item's text, so it is reset first; the subtitle is
        // hidden but keeps its layout space until an overload decides.
        holder.tvTitle.setText("");
        holder.tvSubtitle.setText("");
        holder.tvSubtitle.setVisibility(View.INVISIBLE);

        T model = null;
        try {
            model = getItem(position);
        } catch (Exception e) {}

        if (model != null) {
            if (model instanceof DeviceInfo) {
                configureWithData((DeviceInfo) model, holder);
            }
            if (model instanceof AlexaDevice) {
                configureWithData((AlexaDevice) model, holder);
            }
        }

        return convertView;
    }

    public void configureWithData(DeviceInfo model, ViewHolder holder) {
        String strTitle = "";
        String strSubtitle = "";

        strTitle = model.nameForAlexa();
        // The subtitle is always the fixed tap-to-change prompt, so it shows whenever that string
        // resource is non-empty.
        strSubtitle = mContext.getString(R.string.tap_to_change_name);

        holder.tvTitle.setText(strTitle);
        holder.tvSubtitle.setText(strSubtitle);
        holder.tvSubtitle.setVisibility((strSubtitle.length() > 0 ? View.VISIBLE : View.GONE));


    }

    public void configureWithData(AlexaDevice model, ViewHolder holder) {
        String strTitle = "";
        String strSubtitle = "";

        strTitle = model.name;

        // A full model has its summary regenerated and saved before it is read; otherwise the
        // stored summary is used as is, and it may be null.
        if (model.checkIsFullModel()) {
            model.generateSummaryStringAndSave(mContext);
        }

        if (model.summary != null) {
            strSubtitle = model.summary;
        }

        holder.tvTitle.setText(strTitle);
        holder.tvSubtitle.setText(strSubtitle);
        // A null or empty summary collapses the subtitle with GONE, unlike the INVISIBLE reset in
        // getView.
        holder.tvSubtitle.setVisibility((strSubtitle.length() > 0 ? View.VISIBLE : View.GONE));


    }

    @SuppressWarnings("WeakerAccess")
    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;

        ViewHolder(View parent) {
            tvTitle = (TextView)parent.findViewById(R.id.lblTitle);
            tvSubtitle = (TextView)parent.findViewById(R.id.lblSubtitle);
        }
    }
}
