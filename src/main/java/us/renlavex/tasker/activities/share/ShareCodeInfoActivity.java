/*
 * Supplies stored code entries from DataManager to the shared list screen, with a CodeInfo adapter
 * and comparator. The result uses one type extra to say whether a single entry or all entries were
 * chosen.
 */
package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.ArrayList;
import java.util.Comparator;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseShareItemListActivity;
import us.renlavex.tasker.apdaters.CodeListAdapter;
import us.renlavex.tasker.managers.DataManager;

/**
 * String Code chooser
 */

public class ShareCodeInfoActivity extends BaseShareItemListActivity<CodeInfo> {

    @Override
    protected String getInstructionLabel() {
        return getString(R.string.share_code_info);
    }

    @Override
    protected ArrayList<CodeInfo> getDataSource() {
        return DataManager.getInstance().getCodeInfoArrayList();
    }

    @Override
    protected ArrayAdapter<CodeInfo> getAdapterInstance(Context context, ArrayList<CodeInfo> dataArray) {
        return new CodeListAdapter(context, dataArray);
    }

    @Override
    protected Comparator<CodeInfo> getItemComparator() {
        // Passes the remote-name and name criteria, in that order, to CodeInfo's comparator
        // factory.
        return CodeInfo.CodeInfoComparator.getComparator(CodeInfo.CodeInfoComparator.REMOTE_NAME_SORT, CodeInfo.CodeInfoComparator.NAME_SORT);
    }

    @Override
    public void onSingleShare(CodeInfo item) {
        Intent data = new Intent();
        data.putExtra("BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE", "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO");
        // Unlike the uuid-based share screens, this puts the whole CodeInfo into the result, which
        // putExtra accepts only as a Serializable or Parcelable.
        data.putExtra("BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO", item);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onShareAll(ArrayList<CodeInfo> items) {
        Intent data = new Intent();
        data.putExtra("BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE", "BUNDLE_EXTRA_ALL_STRINGS_CODE_INFO");
        // Only the type marker is set; no entries are sent with the share-all result.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
