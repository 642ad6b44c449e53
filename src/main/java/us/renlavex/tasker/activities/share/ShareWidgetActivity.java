package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.activities.WidgetListActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;

/**
 * Share WidgetListActivity choosing activity
 */

public class ShareWidgetActivity extends WidgetListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initialiseUI() {
        super.initialiseUI();
        // Replaces the label text set by the parent.
        lblInstruction.setText("Tap on a widget to share it");
        // Replaces the parent's listener, so a tap returns the widget instead of opening
        // WidgetActivity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < dataArray.size()) {
                    Integer widgetId = dataArray.get(position);
                    // Validate the widget  id
                    if (widgetId != null && widgetId > 0) {
                        // Make sure the widget data is valid: the stored model first, else SettingsManager
                        Widget widget = DataManager.getInstance().getWidgetByWidgetID(widgetId);
                        CodeInfo codeInfo = widget != null ? widget.codeInfo : SettingsManager.getInstance(ShareWidgetActivity.this).getWidgetCodeInfo(widgetId);
                        DeviceInfo deviceInfo = widget != null ? widget.deviceInfo : SettingsManager.getInstance(ShareWidgetActivity.this).getWidgetDeviceInfo(widgetId);
                        // Only widgets with both code info and device info can be shared. Taps on
                        // any other widget do nothing and the screen stays open.
                        if (codeInfo != null && deviceInfo != null) {
                            Intent data = new Intent();
                            data.putExtra("BUNDLE_EXTRA_INT_WIDGET_ID", widgetId);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
            }
        });
    }
}
