/*
 * onCreate handles a pending Stop action, sets up the quick-settings tile once, and builds one row
 * per entry of SCREENS and then of SHARE_SCREENS. It also registers with EventBus and starts
 * BlaubotService. Outgoing shares run from a share screen's result, through sharedItems, to a
 * SocketDataWrapper posted on EventBus. Incoming shares arrive in onEvent and are stored through
 * DataManager. The EventBus registration lasts from onCreate until onDestroy.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.broadlinksdkdemo.CodeInfo;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.share.ShareAlexaDeviceActivity;
import us.renlavex.tasker.activities.share.ShareCodeInfoActivity;
import us.renlavex.tasker.activities.share.ShareMacroActivity;
import us.renlavex.tasker.activities.share.ShareWidgetActivity;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.BlaubotDataReceivedEvent;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.service.qstileservice.BaseQuickSettingsService;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.models.share.ShareAlexaDeviceList;
import us.renlavex.tasker.models.share.ShareCodeList;
import us.renlavex.tasker.models.share.ShareMacroList;
import us.renlavex.tasker.models.share.ShareWidget;
import us.renlavex.tasker.service.BlaubotService;

/**
 * The launcher screen: one row per screen that nothing else opens, and the toast and
 * notification switches. It also handles the Stop action of the HTTP bridge notification.
 */
public class MainActivity extends BaseActivity {

    /** Label and screen of each row, in the order shown. */
    private static final Object[][] SCREENS = {
            {R.string.main_devices, DeviceListActivity.class},
            {R.string.main_codes, CodeListActivity.class},
            {R.string.main_livolo_code, AddLivoloCodeActivity.class},
            {R.string.main_macros, MacroListActivity.class},
            {R.string.main_widgets, WidgetListActivity.class},
            {R.string.main_alexa, AlexaSettingsActivity.class},
            {R.string.main_http_bridge, HttpBridgeSettingsActivity.class},
            {R.string.main_mqtt_bridge, MqttSettingsActivity.class},
            {R.string.main_voice_commands, GoogleNowVoiceCommandSettingsActivity.class},
            {R.string.main_help, HelpListActivity.class},
            {R.string.main_device_test, BroadlinkAPIActivity.class},
    };

    /**
     * The share screens, opened for result; the request code is the row's index. The chosen items
     * go to BlaubotService, which publishes them to the peers.
     */
    private static final Object[][] SHARE_SCREENS = {
            {R.string.main_share_codes, ShareCodeInfoActivity.class},
            {R.string.main_share_macros, ShareMacroActivity.class},
            {R.string.main_share_alexa_devices, ShareAlexaDeviceActivity.class},
            {R.string.main_share_widgets, ShareWidgetActivity.class},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Checked here as well as in onNewIntent, so the Stop action works whether it creates this
        // screen or reaches an existing one.
        handleCloseAction(getIntent());
        ApiManager.getSystemSettings(this, null);
        initialiseQSTile();
        initialiseUI();
        initialiseShareUI();

        // Nearby share: peers' items arrive as BlaubotDataReceivedEvent while this screen lives.
        EventBus.getDefault().register(this);
        // Started on every creation; starting a service that is already running does not create a
        // second instance.
        startService(new Intent(this, BlaubotService.class));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate. Without it, EventBus would keep a reference to
        // the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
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
            // Tile services exist only from Android N onward, so older systems only get the stored
            // list and the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enableQSTile(BaseQuickSettingsService.class);
            }
        }
    }

    private void initialiseUI() {
        final SettingsManager settingsManager = SettingsManager.getInstance(this);

        CheckBox chkToast = (CheckBox) findViewById(R.id.chkToast);
        // Each box shows the stored value first and then writes every change straight back.
        // Setting the check state before adding the listener keeps the initial value from being
        // written back.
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

        // Rows follow SCREENS order, and each listener captures its own class, so adding a screen
        // needs only a new SCREENS entry.
        for (Object[] screen : SCREENS) {
            final Class<?> screenClass = (Class<?>) screen[1];
            addRow((Integer) screen[0], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, screenClass));
                }
            });
        }
    }

    private void addRow(int label, View.OnClickListener listener) {
        // Rows are inflated against the group without being attached, so the group's layout params
        // apply. addView then appends each row, which puts all SCREENS rows before the share rows.
        ViewGroup grpScreens = (ViewGroup) findViewById(R.id.grpScreens);
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.row_main_screen, grpScreens, false);
        row.setText(label);
        row.setOnClickListener(listener);
        grpScreens.addView(row);
    }


    private void initialiseShareUI() {
        for (int i = 0; i < SHARE_SCREENS.length; i++) {
            final Class<?> screenClass = (Class<?>) SHARE_SCREENS[i][1];
            // The array index becomes the request code, which sharedItems maps back: 0 codes, 1
            // macros, 2 AlexaDevice lists, 3 widgets. Reordering SHARE_SCREENS needs the same
            // change there.
            final int requestCode = i;
            addRow((Integer) SHARE_SCREENS[i][0], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service stops itself after 5 minutes: start it again for this share.
                    startService(new Intent(MainActivity.this, BlaubotService.class));
                    startActivityForResult(new Intent(MainActivity.this, screenClass), requestCode);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled share screen, or one returning no data, sends nothing.
        if (resultCode == RESULT_OK && data != null) {
            Object items = sharedItems(requestCode, data);
            if (items != null) {
                // The wrapper carries the object's runtime class, e.g. ShareCodeList, beside its
                // Gson JSON; the last two arguments are null here.
                EventBus.getDefault().post(new SocketDataWrapper(items.getClass(), new Gson().toJson(items), null, null));
            }
        }
    }

    /** The items a share screen chose: its single item, else all of its kind. */
    private Object sharedItems(int requestCode, Intent data) {
        DataManager dataManager = DataManager.getInstance();
        // For example, a screen returning one CodeInfo sends a ShareCodeList of size 1, and one
        // returning no code extra sends the whole getCodeInfoArrayList.
        if (requestCode == 0) {
            CodeInfo codeInfo = data.getParcelableExtra("BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO");
            return new ShareCodeList(codeInfo != null ? Collections.singletonList(codeInfo) : dataManager.getCodeInfoArrayList());
        }
        if (requestCode == 1) {
            String uuid = data.getStringExtra("BUNDLE_EXTRA_SINGLE_MACRO_UUID");
            return new ShareMacroList(uuid != null ? Collections.singletonList(dataManager.getMacroByUUID(uuid)) : dataManager.getMacroList(false));
        }
        if (requestCode == 2) {
            String uuid = data.getStringExtra("BUNDLE_EXTRA_SINGLE_ALEXA_DEVICE_UUID");
            return new ShareAlexaDeviceList(uuid != null ? Collections.singletonList(dataManager.getAlexaDeviceByUUID(uuid)) : dataManager.getAlexaDeviceArrayList(false));
        }
        if (requestCode == 3) {
            // A widget is always shared on its own; a missing id extra reads as 0.
            int widgetId = data.getIntExtra("BUNDLE_EXTRA_INT_WIDGET_ID", 0);
            // Same fallback as the widget drawing in AppWidget: a DataManager model wins,
            // otherwise each field comes from the per-id values in SettingsManager.
            Widget widget = dataManager.getWidgetByWidgetID(widgetId);
            SettingsManager settingsManager = SettingsManager.getInstance(this);
            ShareWidget shareWidget = new ShareWidget();
            shareWidget.widget_id = widgetId;
            shareWidget.widget_title = widget != null ? widget.title : settingsManager.getWidgetTitle(widgetId);
            shareWidget.icon_name = widget != null ? widget.iconResourceName : settingsManager.getWidgetIcon(widgetId);
            shareWidget.device_info = widget != null ? widget.deviceInfo : settingsManager.getWidgetDeviceInfo(widgetId);
            shareWidget.code_info = widget != null ? widget.codeInfo : settingsManager.getWidgetCodeInfo(widgetId);
            return shareWidget;
        }
        // Any other request code shares nothing.
        return null;
    }

    /** A peer's shared items (posted on Blaubot's delivery thread) are stored; a widget brings its code. */
    public void onEvent(BlaubotDataReceivedEvent event) {
        // EventBus finds this handler by its name onEvent and calls it on the posting thread, so
        // no view is touched here.
        DataManager dataManager = DataManager.getInstance();
        Object items = event.data_object;
        // Each list's payload field is checked for null before iterating. Items go through the
        // same addOrUpdate calls that local edits use.
        if (items instanceof ShareCodeList && ((ShareCodeList) items).codeList != null) {
            for (CodeInfo codeInfo : ((ShareCodeList) items).codeList) {
                dataManager.addOrUpdateCodeInfo(codeInfo);
            }
        } else if (items instanceof ShareMacroList && ((ShareMacroList) items).macros != null) {
            for (Macro macro : ((ShareMacroList) items).macros) {
                dataManager.addOrUpdateMacro(macro);
            }
        } else if (items instanceof ShareAlexaDeviceList && ((ShareAlexaDeviceList) items).devices != null) {
            for (AlexaDevice alexaDevice : ((ShareAlexaDeviceList) items).devices) {
                dataManager.addOrUpdateAlexaDevice(alexaDevice);
            }
        } else if (items instanceof ShareWidget && ((ShareWidget) items).code_info != null) {
            dataManager.addOrUpdateCodeInfo(((ShareWidget) items).code_info);
        }
    }
}
