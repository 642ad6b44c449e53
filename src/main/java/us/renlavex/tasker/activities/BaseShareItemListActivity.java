/*
 * Base screen that lists items of one type and lets the user share a single item by tapping it, or
 * all items with a button, through the ShareItemListener callbacks. onCreate inflates the layout
 * and wires the views and listeners once. Each onResume reloads the data on a new worker thread,
 * which fetches, sorts and wraps the items in an adapter, then hands the list and the adapter to
 * the UI thread together. Subclasses supply the data, its ordering, the adapter and the
 * instruction text through the four abstract methods.
 */
package us.renlavex.tasker.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.interfaces.ShareItemListener;

public abstract class BaseShareItemListActivity<ItemType> extends BaseActivity
        implements ShareItemListener<ItemType> {

    private PinnedSectionListView listView;
    private Button shareAllButton;
    private TextView labelInstruction;
    /**
     * Items backing the list in displayed order; item clicks index into it and share-all passes it
     * whole. It is replaced on every resume and is null until the first load finishes.
     */
    private ArrayList<ItemType> dataArray;
    private ArrayAdapter adapter;

    // Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_item_list);
        initialiseUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The data is reloaded every time the screen comes back to the foreground, not only on
        // creation, and the work stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();
            }
        }).start();
    }

    // UI
    private void initialiseUI() {
        bindUI();
        setupListView();
        setupShareAllButton();
        setupLabel();
    }

    private void bindUI() {
        // ListView
        listView = (PinnedSectionListView) findViewById(R.id.listView);
        // Button
        shareAllButton = (Button) findViewById(R.id.btn_share_all_items);
        // Label
        labelInstruction = (TextView) findViewById(R.id.lblInstruction);
    }

    private void setupListView() {
        listView.setPadding(0, 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current list are ignored instead of being used as an
                // index.
                if (position >= 0 && position < dataArray.size())
                    onSingleShare(dataArray.get(position));
            }
        });
    }

    private void setupShareAllButton() {
        shareAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareAll(dataArray);
            }
        });
    }

    private void setupLabel() {
        labelInstruction.setText(getInstructionLabel());
    }

    private void initialiseData() {
        final ArrayList<ItemType> items = getDataSource();
        // Sorts the subclass's list in place, so the adapter and the click positions share the
        // same order.
        Collections.sort(items, getItemComparator());
        final ArrayAdapter itemsAdapter = getAdapterInstance(BaseShareItemListActivity.this, items);

        // Update Adapter in UIThread, where clicks read the list
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataArray = items;
                adapter = itemsAdapter;
                if (listView != null)
                    listView.setAdapter(adapter);
            }
        });
    }

    /**
     * Called on a worker thread at every resume; the returned list is then sorted in place, so it
     * must be modifiable.
     */
    protected abstract ArrayList<ItemType> getDataSource();
    protected abstract String getInstructionLabel();
    protected abstract Comparator<ItemType> getItemComparator();
    protected abstract ArrayAdapter<ItemType> getAdapterInstance(Context context, ArrayList<ItemType> itemTypes);
}
