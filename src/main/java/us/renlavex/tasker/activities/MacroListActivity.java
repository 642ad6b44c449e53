/*
 * Shows the stored macros in a swipeable list, where swiping a row reveals a delete button and
 * tapping a row opens MacroActivity with that macro's uuid; a separate button opens MacroActivity
 * with no extra. Each onResume reloads the macros on a new background thread, sorts them with a
 * Macro instance as the comparator, swaps in a new adapter under the SYNCHRONIZE_DATA_ARRAY lock
 * and posts setAdapter to the UI thread. A delete removes the entry from both dataArray and
 * DataManager under the same lock, then posts notifyDataSetChanged. SelectMacroActivity overrides
 * initialiseUI to replace the tap behaviour.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.MacroListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.request.MyDataCallback;

public class MacroListActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {
    protected PinnedSectionListView listView;
    protected MacroListAdapter adapter;
    /**
     * Set only by initialiseData, and null until the first background load finishes, which
     * getItemCount allows for.
     */
    protected ArrayList<us.renlavex.tasker.models.Macro> dataArray;
    /**
     * Used as the lock object for dataArray and the adapter; initialiseData, onMenuItemClick and
     * getItemCount synchronize on it.
     */
    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro_list);

        initialiseUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The DataManager read and the sort run off the UI thread, and they run on every resume,
        // so coming back from MacroActivity shows added or edited macros.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();
            }
        }).start();
    }

    protected void initialiseUI() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The view type is forced to 1 before the switch, so every row gets the same
                // single delete item, which arrives as index 0 in onMenuItemClick.
                menu.setViewType(1);
                switch (menu.getViewType()) {
                    case 1:
                        // creating delete button

                        // delete
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getApplicationContext());
                        // set item background
                        deleteItem.setBackground(R.color.red);
                        // set item width
                        deleteItem.setWidth(dp2px(90));
                        // set a icon
                        deleteItem.setIcon(android.R.drawable.ic_menu_delete);

                        // add to menu
                        menu.addMenuItem(deleteItem);

                        break;
                }
            }
        };

        listView = (PinnedSectionListView) findViewById(R.id.listView);
        // The delete menu opens with a leftward swipe.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(this);
        // listItemClickItem is a field initialised when the activity is constructed, so it is
        // already set when onCreate gets here.
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);

        View btnAddMacro = findViewById(R.id.btn_add_macro);
        btnAddMacro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnAddMacro(v);
            }
        });
    }

    protected void initialiseData() {
        // The false argument is passed to DataManager as is; the returned list itself becomes
        // dataArray, so later removals change this same list.
        ArrayList<us.renlavex.tasker.models.Macro> macros = DataManager.getInstance().getMacroList(false);

        // sort array list.
        Collections.sort(macros, new us.renlavex.tasker.models.Macro());

        // The list above is sorted with a new Macro as its Comparator; dataArray and the adapter
        // built over it are then replaced together under the lock, so a delete on the UI thread
        // sees either the old pair or the new one.
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            dataArray = macros;
            adapter = new MacroListAdapter(this, dataArray);
        }
        // setAdapter has to run on the UI thread, because initialiseData is called from the thread
        // started in onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
        // Index 0 is the delete item added by the menu creator; the position check rejects a stale
        // position, e.g. position 5 when only 5 macros (0 to 4) remain.
        switch (index) {
            case 0:
                if (position >= 0 && position < getItemCount()) {
                    synchronized (SYNCHRONIZE_DATA_ARRAY) {
                        us.renlavex.tasker.models.Macro model = dataArray.get(position);
                        // The entry leaves the in-memory list and DataManager inside one lock; the
                        // refresh afterwards only redraws, it does not reload.
                        dataArray.remove(model);
                        DataManager.getInstance().removeMacro(model);
                    }
                    refreshListView();
                }
                break;
        }

        return true;
    }

    private void onBtnAddMacro(View v) {
        Intent intent = new Intent(this, MacroActivity.class);
        startActivity(intent);
    }

    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 0 && position < dataArray.size()) {
                us.renlavex.tasker.models.Macro model = dataArray.get(position);
                Intent intent = new Intent(MacroListActivity.this, MacroActivity.class);
                intent.putExtra("macroUUID", model.uuid);
                startActivity(intent);
            }
        }
    };

    /**
     * Returns 0 before the first load, so the bounds check in onMenuItemClick fails instead of
     * touching a null list.
     */
    private int getItemCount() {
        if (dataArray == null) {
            return 0;
        } else {
            synchronized (SYNCHRONIZE_DATA_ARRAY) {
                return dataArray.size();
            }
        }
    }

    protected void refreshListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notifyDataSetChanged has to run on the UI thread; the adapter was built over
                // dataArray, so the removal already shows without a reload.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Logs the result of a macro request at error level for both outcomes; a null list on success
     * is logged as "Success" alone.
     */
    protected MyDataCallback<ArrayList<us.renlavex.tasker.models.Macro>> mApiPostMacroCallback = new MyDataCallback<ArrayList<us.renlavex.tasker.models.Macro>>() {
        @Override
        public void success(ArrayList<us.renlavex.tasker.models.Macro> macros) {
            if (macros == null) {
                Logger.e("GET Macro", "Success");
            } else {
                Logger.e("GET Macro", "Macro: " + macros);
            }
        }

        @Override
        public void failure(Throwable t) {
            Logger.e(" Macro :" + t.toString(), "Failed");
        }
    };
}
