/*
 * Lists the home-screen widgets of the AppWidget provider that have stored data, and opens
 * WidgetActivity to edit the one the user taps. onCreate inflates the layout and wires the views
 * once. onResume rebuilds dataArray and a new adapter every time, so widgets added or removed
 * while the screen was hidden are picked up. A widget's data is looked up in DataManager first,
 * and in SettingsManager only when DataManager has no model; both the list filter and the click
 * handler use that order. The views and dataArray are protected so subclasses can change the label
 * and the click behaviour.
 */
package us.renlavex.tasker.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.WidgetListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;

public class WidgetListActivity extends BaseActivity {

    protected TextView lblInstruction;
    protected PinnedSectionListView listView;
    protected WidgetListAdapter adapter;

    /**
     * Widget IDs in list order; the position passed to the click listener indexes into this list.
     * Each resume replaces it with a new list rather than clearing it.
     */
    protected ArrayList<Integer> dataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        initialiseUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so the list matches the widgets
        // currently placed.
        initialiseData();
    }

    protected void initialiseUI() {
        lblInstruction = (TextView) findViewById(R.id.lblInstruction);
        lblInstruction.setText(getString(R.string.tap_widget_to_configure));
        listView = (PinnedSectionListView) findViewById(R.id.listView);
        // listItemClickItem is set by a field initialiser, so it already holds a value when
        // onCreate reaches this line, even though it is declared below.
        listView.setOnItemClickListener(listItemClickItem);
        listView.setPadding(0, 0, 0, 0);
    }

    private AdapterView.OnItemClickListener listItemClickItem = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Any position outside dataArray is ignored.
            if (position >= 0 && position < dataArray.size()) {
                Integer widgetId = dataArray.get(position);
                // Validate the widget  id
                if (widgetId == null || widgetId <= 0) {
                    String message = getString(R.string.invalid_widget_id);
                    showToastErrorMessage(message);
                    Logger.e(message);
                } else {
                    // Make sure the widget data is valid
                    Widget widgetModel = DataManager.getInstance().getWidgetByWidgetID(widgetId);
                    // Starts as true so that a widget with a DataManager model skips the settings
                    // lookup; only a missing model falls back to SettingsManager.
                    boolean hasSettings = true;
                    if (widgetModel == null) {
                        hasSettings = SettingsManager.getInstance(WidgetListActivity.this).hasWidgetSetting(widgetId);
                    }
                    if (widgetModel != null || hasSettings) {
                        Intent intent = new Intent(WidgetListActivity.this, WidgetActivity.class);
                        intent.putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", widgetId);
                        startActivity(intent);
                    } else {
                        String message = getString(R.string.invalid_widget_data);
                        showToastErrorMessage(message);
                        Logger.e(message);
                    }
                }
            }
        }
    };

    protected void initialiseData() {
        dataArray = new ArrayList<>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName componentName = new ComponentName(this, AppWidget.class);
        // An empty array, meaning no widget of this provider is placed, gives an empty list.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Logger.v("Widget ID: " + appWidgetId);
            if (appWidgetId > 0) {
                String widgetIcon = null, widgetTitle = null;
                Widget widgetCheck = DataManager.getInstance().getWidgetByWidgetID(appWidgetId);
                if (widgetCheck == null) {
                    widgetIcon = SettingsManager.getInstance(this).getWidgetIcon(appWidgetId);
                    widgetTitle = SettingsManager.getInstance(this).getWidgetTitle(appWidgetId);
                } else {
                    widgetIcon = widgetCheck.iconResourceName;
                    widgetTitle = widgetCheck.title;
                }

                // A widget is listed when its icon or its title is known. When both are null it
                // has no stored data and is left out, for example an ID that was placed but never
                // configured.
                if (widgetIcon != null || widgetTitle != null) {
                    dataArray.add(appWidgetId);
                }
            }
        }
        adapter = new WidgetListAdapter(this, dataArray);
        listView.setAdapter(adapter);
    }

}
