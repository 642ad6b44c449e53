/*
 * Draws home-screen widgets from stored Widget models. onUpdate resolves each id through
 * DataManager and falls back to the per-id title and icon in SettingsManager.
 * updateAppWidgetAndIcon first persists an edited model through CacheManager and then redraws.
 * Both paths end in updateAppWidget, which builds the full RemoteViews, including the tap intent,
 * and hands it to the manager.
 */
package us.renlavex.tasker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import io.filepicker.utils.BitmapUtils;

import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.receiver.WidgetReceiver;

/**
 * Home-screen widget: an icon and a title; a tap broadcasts the widget id to WidgetReceiver,
 * which runs the stored Widget model.
 */
public class AppWidget extends AppWidgetProvider {

    /**
     * Stores the model and redraws the widget. Shortcut ids arrive here too: they are stored
     * alike but drawn only when the id belongs to a bound widget.
     */
    public static void updateAppWidgetAndIcon(Context context, AppWidgetManager appWidgetManager, Widget widget) {
        CacheManager.saveWidget(widget);
        if (appWidgetManager.getAppWidgetInfo(widget.appWidgetId) != null) {
            updateAppWidget(context, appWidgetManager, widget.appWidgetId, widget.title, widget.iconResourceName);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // A model in DataManager wins; an id without one takes the title and icon kept for
            // that id in SettingsManager.
            Widget widget = DataManager.getInstance().getWidgetByWidgetID(appWidgetId);
            if (widget != null) {
                updateAppWidget(context, appWidgetManager, appWidgetId, widget.title, widget.iconResourceName);
            } else {
                SettingsManager settingsManager = SettingsManager.getInstance(context);
                updateAppWidget(context, appWidgetManager, appWidgetId, settingsManager.getWidgetTitle(appWidgetId), settingsManager.getWidgetIcon(appWidgetId));
            }
        }
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String title, String iconResourceName) {
        // A fresh RemoteViews replaces the whole widget on each update, so title, icon and both
        // click targets are set again every time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setTextViewText(R.id.lblTitle, title);

        // file paths are decoded, other names are looked up in R.mipmap
        if (iconResourceName != null && iconResourceName.length() > 0) {
            try {
                if (iconResourceName.startsWith("/") || iconResourceName.startsWith("file://")) {
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(iconResourceName);
                    // A file that fails to decode leaves the layout's default icon in place.
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.imgIcon, bitmap);
                    }
                } else {
                    // The name is resolved by reflection on the generated R.mipmap class. An
                    // unknown name throws NoSuchFieldException, which is caught below and leaves
                    // the default icon.
                    views.setImageViewResource(R.id.imgIcon, R.mipmap.class.getDeclaredField(iconResourceName).getInt(null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(context.getString(R.string.widget_broadcast));
        intent.putExtra(PluginBundleManager.BUNDLE_EXTRA_INT_WIDGET_ID, appWidgetId);
        // The widget id as request code keeps one PendingIntent per widget.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Icon and title share one intent, so a tap on either one runs the same widget.
        views.setOnClickPendingIntent(R.id.imgIcon, pendingIntent);
        views.setOnClickPendingIntent(R.id.lblTitle, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
