package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.service.qstileservice.BaseQuickSettingsService;

/**
 * The launcher screen: one row per screen that nothing else opens, and the toast and
 * notification switches. It also handles the Stop action of the HTTP bridge notification.
 */
public class MainActivity extends BaseActivity {

    /**
     * Label and screen of each row, in the order shown. A screen gets its row when it joins the
     * build (still to come: codes, macros, widgets, the Echo, HTTP and MQTT bridges, voice
     * commands, help and the SDK test screen).
     */
    private static final Object[][] SCREENS = {
            {R.string.main_devices, DeviceListActivity.class},
            {R.string.main_livolo_code, AddLivoloCodeActivity.class},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        handleCloseAction(getIntent());
        ApiManager.getSystemSettings(this, null);
        initialiseQSTile();
        initialiseUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCloseAction(intent);
    }

    /** The Stop action of the HTTP bridge notification: stop the bridge and keep it stopped. */
    private void handleCloseAction(Intent intent) {
        if (intent != null && WebServerService.SERVICE_CLOSE_ACTION.equals(intent.getAction())) {
            SettingsManager.getInstance(this).setEnableKeepAlive(false);
            stopService(new Intent(this, WebServerService.class));
        }
    }

    /** Once: the quick-settings tile gets its entry and is enabled. */
    private void initialiseQSTile() {
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        if (!settingsManager.isQSTileInit()) {
            ArrayList<QSTile> tiles = new ArrayList<>();
            tiles.add(new QSTile(this, BaseQuickSettingsService.class.getName(), 1));
            CacheManager.saveListCacheData("QS_TILE_LIST_KEY", tiles);
            settingsManager.setQSTileInit(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enableQSTile(BaseQuickSettingsService.class);
            }
        }
    }

    private void initialiseUI() {
        final SettingsManager settingsManager = SettingsManager.getInstance(this);

        CheckBox chkToast = (CheckBox) findViewById(R.id.chkToast);
        chkToast.setChecked(settingsManager.getToastSetting());
        chkToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManager.setToastSetting(isChecked);
            }
        });

        CheckBox chkNotify = (CheckBox) findViewById(R.id.chkNotify);
        chkNotify.setChecked(settingsManager.getNotifySetting());
        chkNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManager.setNotifySetting(isChecked);
            }
        });

        ViewGroup grpScreens = (ViewGroup) findViewById(R.id.grpScreens);
        for (Object[] screen : SCREENS) {
            final Class<?> screenClass = (Class<?>) screen[1];
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.row_main_screen, grpScreens, false);
            row.setText((Integer) screen[0]);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, screenClass));
                }
            });
            grpScreens.addView(row);
        }
    }
}
