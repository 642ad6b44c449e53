/*
 * Builds a single-choice list from ip/mac pairs and checks the row whose IP matches the default
 * saved in SettingsManager. A tap reports that row's IP through onSelected and then closes the
 * dialog. Labels are built in the same order as the pairs, so a list position indexes straight
 * back into mIpAndMacPairs.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Dialog listing the network addresses as "ip (mac)", the saved default one preselected. Picking
 * one calls onSelected with its IP.
 */
public abstract class DialogSelectDefaultIpAddress {
    private Context mContext;
    /**
     * Each pair holds the IP first and the MAC second.
     */
    private ArrayList<Pair<String, String>> mIpAndMacPairs;

    public DialogSelectDefaultIpAddress(Context context, ArrayList<Pair<String, String>> ipAndMacPairs) {
        mContext = context;
        mIpAndMacPairs = ipAndMacPairs;
    }

    abstract public void onSelected(String ip);

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_default_ip_address, true);
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);

        final MaterialDialog materialDialog = builder.build();
        View view = materialDialog.getCustomView();
        if (view != null) {
            String savedIp = SettingsManager.getInstance(mContext).getDefaultNetworkIP();
            ArrayList<String> labels = new ArrayList<>();
            // Stays -1 when no pair matches the saved IP, so nothing is checked; if several match,
            // the last one wins. For example, a saved IP in the second of three pairs gives 1.
            int selected = -1;
            for (Pair<String, String> pair : mIpAndMacPairs) {
                // Read before the add, so labels.size() is the index this label is about to get.
                if (pair.first.equals(savedIp)) selected = labels.size();
                labels.add(pair.first + " (" + pair.second + ")");
            }

            ListView lstIpAddress = (ListView) view.findViewById(R.id.lstIpAddress);
            lstIpAddress.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, labels));
            if (selected >= 0) lstIpAddress.setItemChecked(selected, true);
            lstIpAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Only reports the IP; saving it is up to onSelected.
                    onSelected(mIpAndMacPairs.get(position).first);
                    materialDialog.dismiss();
                }
            });

            materialDialog.show();
        }
    }
}
