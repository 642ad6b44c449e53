package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.DeviceListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;

public class DeviceListActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {
    /**
     * Interned string literal: the same monitor object as CodeListActivity's lock of the same
     * text.
     */
    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    private ArrayList<DeviceInfo> dataArray;
    private PinnedSectionListView listView;
    private DeviceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);
        initialiseUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made in DeviceInfoActivity show on return without an
        // activity result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();
            }
        }).start();
    }

    /**
     * Initialise UI widgets and add listeners
     **/
    protected void initialiseUI() {
        TextView lblInstruction = findViewById(R.id.lblInstruction);
        lblInstruction.setText(getString(R.string.tap_device_to_configure));

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // Set item background
                deleteItem.setBackground(R.color.red);
                // Set item width
                deleteItem.setWidth(dp2px(90));
                // Set the item icon
                deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                // Add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView = findViewById(R.id.listView);
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);
    }

    /**
     * Initialise the data array used to contain the device info objects and
     * set adapter for the list view
     */
    protected void initialiseData() {
        final ArrayList<DeviceInfo> devices = DataManager.getInstance().getDeviceArrayList();
        // A DeviceInfo instance serves as the comparator for the sort.
        Collections.sort(devices, new DeviceInfo());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty("num_broadlink_devices", String.valueOf(devices.size()));
        }

        final DeviceListAdapter devicesAdapter = new DeviceListAdapter(DeviceListActivity.this, devices);
        // The adapter is built on the worker thread; the list and adapter replace the shown ones
        // together on the UI thread, where taps and deletes read them. A null listView skips the
        // attach.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataArray = devices;
                adapter = devicesAdapter;
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
        // Index 0 is the delete item, the only one the creator adds.
        if (index == 0) {
            if (position >= 0 && position < getItemCount()) {
                DeviceInfo deviceInfo;
                synchronized (SYNCHRONIZE_DATA_ARRAY) {
                    // Fetching by index and removing in one locked block keeps both on the same
                    // element if another thread changes the list.
                    deviceInfo = dataArray.get(position);
                    dataArray.remove(deviceInfo);
                }

                DataManager.getInstance().removeDeviceInfo(deviceInfo);
                // This only notifies the adapter; it does not reload from DataManager.
                refreshListView();
            }
        }
        return true;
    }

    /**
     * Returns the number of devices in the data array.
     * @return The size of the data array, or 0 if it is not loaded.
     **/
    private int getItemCount() {
        // Before the first load finishes dataArray is null, so swipes and counts see an empty
        // list.
        if (dataArray == null) return 0;
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            return dataArray.size();
        }
    }

    /**
     * Refresh list view with newly saved data.
     **/
    protected void refreshListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fire up the device info activity
     **/
    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 0 && position < dataArray.size()) {
                DeviceInfo model = dataArray.get(position);
                // Taps on devices failing checkSupported(true) open nothing.
                if (model.checkSupported(true)) {
                    Intent intent = new Intent(DeviceListActivity.this, DeviceInfoActivity.class);
                    // The device travels as a Gson JSON string, so DeviceInfoActivity has to
                    // deserialize it.
                    intent.putExtra("deviceInfo", new Gson().toJson(model));
                    startActivity(intent);
                }
            }
        }
    };

}
