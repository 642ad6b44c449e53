/*
 * Generic list screen. onCreate sets the activity_list layout and configures the swipe-to-delete
 * list on the UI thread. A new thread then sorts the subclass's data with its comparator, builds
 * the adapter, and attaches it back on the UI thread. Taps and delete swipes reach the subclass
 * callbacks only for positions below getItemCount. refreshListView redraws the list after the
 * subclass changes the data the adapter holds.
 */
package us.renlavex.tasker.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.interfaces.ListItemListener;

public abstract class BaseListActivity<ItemType> extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener,
        ListItemListener {

    private PinnedSectionListView listView;
    /**
     * Assigned on the worker thread by initialiseData and used on the UI thread by setAdapter and
     * refreshListView.
     */
    private ArrayAdapter<ItemType> adapter;

    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        initialiseUI();

        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();

            }
        }).start();
    }

    protected void initialiseUI() {

        TextView lblInstruction = (TextView) findViewById(R.id.lblInstruction);
        lblInstruction.setText(getInstructionLabel());

        // Every row gets one delete item, 90 dp wide, revealed by swiping left. Being the only
        // item, it arrives as index 0 in onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(R.color.red);
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        this.listView = (PinnedSectionListView) findViewById(R.id.listView);
        this.listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        this.listView.setMenuCreator(creator);
        this.listView.setOnMenuItemClickListener(this);
        this.listView.setOnItemClickListener(this);
        this.listView.setPadding(0 , 0, 0, 0) ;
    }

    protected void initialiseData() {

        ArrayList<ItemType> dataArray = getDataSource();

        // A null source skips sorting and is passed unchanged to getAdapterInstance.
        if(dataArray != null) {
            Collections.sort(dataArray, getItemComparator());
        }
        this.adapter = getAdapterInstance(this, dataArray);

        // setAdapter is posted back because views can only be touched on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(listView != null) {

                    listView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Get Instruction label
     */
    protected abstract String getInstructionLabel();

    /**
     * Get instance of the Adapter to display on list
     */
    protected abstract ArrayAdapter<ItemType> getAdapterInstance(Context context, ArrayList<ItemType> arrData);

    /**
     * Get Comparator Instance of
     * implemented class
     */
    protected abstract Comparator<ItemType> getItemComparator();

    /**
     * get Data source of Adapter
     */
    protected abstract ArrayList<ItemType> getDataSource();

    /**
     * Item Clicked
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Positions outside 0 to getItemCount() - 1 are dropped rather than passed to
        // onItemClicked.
        if(pos >= 0 && (pos < getItemCount())) {
            onItemClicked(pos);
        }
    }
    protected abstract int getItemCount();

    /**
     * Item menu delete clicked
     */
    @Override
    public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
        // Index 0 is the delete item from the creator. The same bounds check protects
        // onItemMenuDeleteClicked, and true is returned for every index.
        switch (index) {
            case 0:
                //delete

                if(pos >= 0 && (pos < getItemCount())) {
                    onItemMenuDeleteClicked(pos);
                }
                break;
        }
        return true;
    }

    /**
     * Refresh list
     */
    protected void refreshListView() {
        // Posted to the UI thread so background work can call it. It only signals a change, so the
        // subclass must already have updated the list the adapter holds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

}
