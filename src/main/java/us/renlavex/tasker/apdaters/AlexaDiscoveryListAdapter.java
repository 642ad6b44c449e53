/*
 * Renders a log of discovery traffic in compact title/subtitle rows. The items are MSearch
 * requests, MSearchResponse, AlexaDiscoverResponse, AlexaCommandTroubleshoot and AlexaLogModel
 * entries. getView resets a recycled row to subtitle-only, then hands the item to the
 * configureWithData overload for its runtime type. Each overload decides whether the title
 * appears. Only one view type exists, so any row can be recycled for any kind, which is why every
 * bind starts from the same reset state.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaCommandTroubleshoot;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaDiscoverResponse;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaLogModel;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;

public class AlexaDiscoveryListAdapter<T> extends ArrayAdapter<T> {
    private Context mContext;

    public AlexaDiscoveryListAdapter(Context context, ArrayList<T> objects) {
        super(context, R.layout.title_subtitle_list_item, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Because getView is overridden, rows come from the compact layout named here and not
            // from the one passed to the constructor.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_list_item_compact, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The default is subtitle-only, so an overload that never touches the title, as for log
        // messages, yields a single-line row.
        holder.tvTitle.setText("");
        holder.tvTitle.setVisibility(View.GONE);
        holder.tvSubtitle.setText("");
        holder.tvSubtitle.setVisibility(View.VISIBLE);

        T model = null;
        try {
            model = getItem(position);
        } catch (Exception e) {}

        // The checks are independent rather than else-if, so an item that matches several types is
        // bound by each in this order, and the last write wins.
        if (model != null) {
            if (model instanceof MSearch) {
                configureWithData((MSearch) model, holder);
            }

            if (model instanceof MSearchResponse) {
                configureWithData((MSearchResponse) model, holder);
            }

            if (model instanceof AlexaDiscoverResponse) {
                configureWithData((AlexaDiscoverResponse) model, holder);
            }

            if (model instanceof AlexaCommandTroubleshoot) {
                configureWithData((AlexaCommandTroubleshoot) model, holder);
            }

            if (model instanceof AlexaLogModel) {
                configureWithData((AlexaLogModel) model, holder);
            }
        }

        return convertView;
    }

    public void configureWithData(MSearch model, ViewHolder holder) {
        String strTitle = "";
        String strSubtitle = "";

        strTitle = "Device Discovery • Request";
        // Example: fromPort 1900 and webServersCount 2 give a first line ending ":1900 • Servers:
        // 2".
        strSubtitle += "From: " + model.fromAddress + ":" + model.fromPort;
        strSubtitle += " • Servers: " + String.valueOf(model.webServersCount);
        // This subtitle is parsed as HTML: the br tag starts a second line and the font tag
        // colours the st() value green. The other overloads set plain text.
        strSubtitle += "<br/><font color='green'>" + model.st() + "</font>";

        holder.tvTitle.setText(strTitle);
        holder.tvTitle.setVisibility(View.VISIBLE);
        // The SPANNABLE buffer type keeps the colour span produced by Html.fromHtml.
        holder.tvSubtitle.setText( Html.fromHtml(strSubtitle), TextView.BufferType.SPANNABLE);

    }

    public void configureWithData(MSearchResponse model, ViewHolder holder) {
        String strTitle = "";
        String strSubtitle = "";

        strTitle = "Device Discovery • Response";
        strSubtitle = "To: " + model.fromAddress + ":" + model.fromPort;

        holder.tvTitle.setText(strTitle);
        holder.tvTitle.setVisibility(View.VISIBLE);
        // This is set as plain text, so the subtitle here is a single line with no markup.
        holder.tvSubtitle.setText(strSubtitle);

    }

    public void configureWithData(AlexaDiscoverResponse model, ViewHolder holder) {
    }

    public void configureWithData(AlexaCommandTroubleshoot model, ViewHolder holder) {
    }

    public void configureWithData(AlexaLogModel model, ViewHolder holder) {
        String strSubtitle = "";

        // Only the message is shown, and the title stays hidden from the reset in getView; a null
        // message shows as empty text.
        strSubtitle = model.message;

        holder.tvSubtitle.setText(strSubtitle);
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
