/*
 * Displays the stored IR codes as a sorted, searchable list where a tap opens the code for
 * editing, a left swipe deletes it, and three buttons open the learn, paste and browse screens.
 * Loading and filtering run on short-lived worker threads that read dataArray under a shared lock,
 * and they hand adapters to the UI thread, which alone touches listView. Any child screen that
 * returns RESULT_OK, and any clearing of search focus, reloads everything from DataManager and
 * re-applies a non-blank query. onDestroy nulls dataArray under the same lock, so searches still
 * in flight stop instead of reading a list that has gone.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.example.broadlinksdkdemo.CodeInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.CodeListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.request.MyDataCallback;

public class CodeListActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {

    /**
     * Each child screen has its own request code, but onActivityResult only checks resultCode, so
     * any of the four reloads the list the same way.
     */
    private static final int LEARN_CODE_REQUEST_CODE    = 27194;
    private static final int PASTE_CODE_REQUEST_CODE    = 27195;
    private static final int EDIT_CODE_REQUEST_CODE     = 27196;
    private static final int DISCREET_CODE_REQUEST_CODE = 27197;

    /**
     * This is a string literal, so it is interned and the same lock object is shared by every
     * class that synchronizes on an equal literal.
     */
    private static final String SYNCHRONIZE_DATA_ARRAY = "SYNCHRONIZE_DATA_ARRAY";

    private FloatingSearchView searchView;
    private PinnedSectionListView listView;
    private CodeListAdapter adapter;
    private IconButton btnLearnCode;
    private IconButton btnPasteCode;
    private IconButton btnBrowseCode;
    /**
     * The adapter shows a list built from this one, but it may show a filtered copy, so positions
     * from list events must be resolved through the adapter and not through this list.
     */
    private ArrayList<CodeInfo> dataArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        initialiseUI();

        // The first load runs off the UI thread, and the list stays empty until initialiseData
        // posts its adapter back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initialiseData();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clearing and nulling under the lock means a search thread sees either the full list or
        // null, and it returns early on null.
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            dataArray.clear();
            dataArray = null;
        }
        adapter = null;
        searchView = null;
        listView = null;
        btnLearnCode = null;
        btnPasteCode = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child screens leave the list as it is, and only a saved change triggers the
        // reload.
        if (resultCode == RESULT_OK) {
            refreshListView();
        }
    }

    /**
     *  Initialise UI widgets and add listeners
     */
    protected void initialiseUI() {
        TextView lblInstruction = findViewById(R.id.lblInstruction);
        lblInstruction.setText(getString(R.string.swipe_to_delete_a_code));

        btnLearnCode = findViewById(R.id.btn_learn_code);
        btnLearnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CodeListActivity.this, PasteCodeActivity.class);
                // This reuses the paste screen, and the extra switches it into learning mode.
                intent.putExtra("learnCode", true);
                startActivityForResult(intent, LEARN_CODE_REQUEST_CODE);
            }
        });
        btnPasteCode = findViewById(R.id.btn_paste_code);
        btnPasteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CodeListActivity.this, PasteCodeActivity.class);
                startActivityForResult(intent, PASTE_CODE_REQUEST_CODE);
            }
        });
        btnBrowseCode = findViewById(R.id.btn_browse_code);
        btnBrowseCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CodeListActivity.this, BrowseCodeActivity.class);
                startActivityForResult(intent, DISCREET_CODE_REQUEST_CODE);
            }
        });

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(R.color.red);
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView = findViewById(R.id.listView);
        // Only left swipes open the menu, and the creator gives that menu a single delete item, so
        // onMenuItemClick only checks index 0.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);

        searchView = findViewById(R.id.floating_search_view);
        searchViewSetup();
    }

    /**
     * Initialise the data array used to contain the code info objects and
     * set adapter for the list view
     */
    protected void initialiseData() {
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            // The field is replaced wholesale, and it may be null, which is why the sort below is
            // guarded.
            dataArray = DataManager.getInstance().getCodeInfoArrayList();
            if (dataArray != null) {
                // The comparator orders first by the REMOTE_NAME_SORT key and breaks ties with the
                // NAME_SORT key.
                Collections.sort(dataArray, CodeInfo.CodeInfoComparator.getComparator(
                    CodeInfo.CodeInfoComparator.REMOTE_NAME_SORT,
                    CodeInfo.CodeInfoComparator.NAME_SORT));
            }
            // The analytics property records how many codes are stored, using the size of the list
            // just loaded.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setUserProperty("num_codes",
                        String.valueOf(dataArray.size()));
            }
            // The adapter is built inside the lock so it wraps the same list that searches will
            // read next.
            adapter = new CodeListAdapter(CodeListActivity.this, dataArray);
        }
        // Views may only be touched on the UI thread, and listView is null once onDestroy has run,
        // so the attach is skipped then.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Initialise the search view
     */
    private void searchViewSetup() {
        if (searchView != null) {
            Drawable mBackgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
            // View.setBackground only exists from API 16 (Jelly Bean), so older devices use the
            // deprecated setter with the same transparent drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                searchView.setBackgroundDrawable(mBackgroundDrawable);
            } else {
                searchView.setBackground(mBackgroundDrawable);
            }

            // Every keystroke starts a new filter thread, and stale results are dropped in
            // searchDisplay's UI-thread check.
            searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, final String newQuery) {
                    searchDisplay(newQuery);
                }
            });
            searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocus() {
                }

                @Override
                public void onFocusCleared() {
                    // Leaving the search box reloads from storage instead of reusing dataArray.
                    refreshListView();
                }
            });
        }
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
        // Index 0 is the delete item, the only item the creator adds.
        if (index == 0) {
            if (position >= 0 && adapter != null) {
                // The bound is the adapter's count, because while a search is active the adapter
                // holds only the matches, and the position refers to that filtered list.
                if (position < adapter.getCount()) {
                    CodeInfo model = adapter.getItem(position);
                    if (model != null) {
                        removeCodeInfo(model);

                        // Re-running the current query rebuilds the filtered adapter without the
                        // deleted item. An empty query matches every item, because contains("") is
                        // always true, so the full list is shown again.
                        String query = searchView.getQuery().trim();
                        searchDisplay(query);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes the selected code info object
     */
    private void removeCodeInfo(CodeInfo codeInfo) {
        synchronized (SYNCHRONIZE_DATA_ARRAY) {
            // List.remove uses equals, so if CodeInfo defines equality by value this may remove an
            // equal entry rather than this exact instance.
            dataArray.remove(codeInfo);
        }
        // The in-memory removal comes first so that a search started right after sees the item
        // gone. Persistent removal is then left to DataManager.
        DataManager.getInstance().removeCodeInfo(codeInfo);
    }

    /**
     * Refresh ListView with newly saved data.
     */
    protected void refreshListView() {
        // refresh calls initialiseData, which reads from DataManager, so it is started on its own
        // thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }).start();
    }

    private void refresh() {
        initialiseData();

        if (!isFinishing()) {
            if (searchView != null) {
                // With a blank query, the full adapter just attached by initialiseData is left
                // showing.
                if (!searchView.getQuery().trim().equals("")) {
                    // The untrimmed query is passed here, and searchDisplay trims and lowercases
                    // it itself.
                    searchDisplay(searchView.getQuery());
                }
            }
        }
    }

    /**
     * Search on a background thread and display the results on the UI thread
     */
    private void searchDisplay(final String newQuery) {
        // Filter the search results
        final String query = newQuery.toLowerCase().trim();

        // For example, the box text " TV " becomes "tv", which matches any code whose toString,
        // lowercased, contains "tv".
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<CodeInfo> searchResultArray = new ArrayList<>();

                synchronized (SYNCHRONIZE_DATA_ARRAY) {
                    // onDestroy has already dropped the list
                    if (dataArray == null) return;
                    // Filtering reads dataArray while holding the lock, so a concurrent delete or
                    // reload cannot change it during the loop.
                    for (CodeInfo codeInfo : dataArray) {
                        if (codeInfo.toString().toLowerCase().contains(query)) {
                            searchResultArray.add(codeInfo);
                        }
                    }
                }

                // The query is compared on the UI thread, case-insensitively against the trimmed
                // box text, so results for a query the user has since changed never replace the
                // list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && searchView != null) {
                            String currentQuery = searchView.getQuery().trim();
                            if (currentQuery.equalsIgnoreCase(query)) {
                                // Replacing the adapter field means later taps and swipes index
                                // into these results, not into dataArray.
                                adapter = new CodeListAdapter(CodeListActivity.this, searchResultArray);
                                if (listView != null) {
                                    listView.setAdapter(adapter);
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Data callback interface to handle the response
     */
    protected MyDataCallback<ArrayList<CodeInfo>> mApiGetCodeInfoCallback =
            new MyDataCallback<ArrayList<CodeInfo>>() {
                @Override
                public void success(ArrayList<CodeInfo> models) {
                    // A null result is still treated as success, and only the outcome is logged.
                    // The list is not changed.
                    if (models == null) {
                        Log.e("GET CodeInfo", "Success");
                    } else {
                        Logger.e("GET CodeInfo", "CodeInfo: " + models.size());
                    }
                }

                @Override
                public void failure(Throwable t) {
                    // On failure, the throwable's text is logged together with the tag, and the
                    // screen is left as it is.
                    Logger.e("GET CodeInfo :" + t.toString(), "Failed");
                }
            };

    /**
     * Fire up the edit code activity
     */
    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the adapter currently shown, which may be a search result
            // list.
            if (position >= 0  && adapter != null) {
                if (position < adapter.getCount()) {
                    CodeInfo model = adapter.getItem(position);
                    if (model != null) {
                        Intent intent = new Intent(CodeListActivity.this, EditCodeInfoActivity.class);
                        // Only the code's id is sent. The edit screen must look the code up
                        // itself, and returning RESULT_OK triggers a reload here.
                        intent.putExtra("codeId", model.id);
                        startActivityForResult(intent, EDIT_CODE_REQUEST_CODE);
                    }
                }
            }
        }
    };
}
