/*
 * Supplies macros from DataManager to the shared list screen, and returns either the chosen
 * macro's uuid or a marker meaning all macros.
 */
package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Comparator;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseShareItemListActivity;
import us.renlavex.tasker.apdaters.MacroListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;

/**
 * Macro chooser
 */

public class ShareMacroActivity extends BaseShareItemListActivity<Macro> {

    @Override
    protected String getInstructionLabel() {
        return getString(R.string.share_alexa_device);
    }

    @Override
    protected ArrayList<Macro> getDataSource() {
        return DataManager.getInstance().getMacroList(false);
    }

    @Override
    protected ArrayAdapter<Macro> getAdapterInstance(Context context, ArrayList<Macro> dataArray) {
        return new MacroListAdapter(context, dataArray);
    }

    @Override
    protected Comparator<Macro> getItemComparator() {
        // Macro implements Comparator itself, so a new instance supplies the list order.
        return new Macro();
    }

    @Override
    public void onSingleShare(Macro model) {
        Intent data = new Intent();
        // Only the macro's uuid is returned.
        data.putExtra("BUNDLE_EXTRA_SINGLE_MACRO_UUID", model.uuid);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onShareAll(ArrayList<Macro> items) {
        Intent data = new Intent();
        // The marker string is used as both key and value; the items list is not put into the
        // intent.
        data.putExtra("BUNDLE_EXTRA_ALL_MACROS", "BUNDLE_EXTRA_ALL_MACROS");
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
