/*
 * Plays a stored macro step by step on a background thread. Each start must carry the macro's
 * UUID; onStartCommand replaces any run in progress, loads the macro from DataManager and begins
 * at index 0. handleOneMacroCommand schedules the current step after its delay, and the step's
 * runnable sends a device signal or runs the command's taskerTask, then advances the index and
 * schedules the next step, until commandAtIndex returns null and the service stops itself. Both
 * entry points and the advance step hold the service lock, so a new start or onDestroy never
 * interleaves with a finishing step. Errors are reported as MQTT messages.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;

import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.MQTTUtils;

public class MacroService extends Service {
  /**
   * Intent extra keys: the macro UUID is required, the executor value is optional.
   */
  public final static String MacroServiceUUID = "MacroServiceUUID";
  public final static String MacroServiceExecutedBy= "MacroServiceExecutedBy";

  private final String LOG_TAG = getClass().getSimpleName();

  /**
   * Recreated on each start; its looper runs every step runnable, so steps never overlap.
   */
  private HandlerThread mHandlerThread;
  private Handler mHandler;
  /**
   * The step currently scheduled; a step runnable continues the chain only while it is still this
   * value.
   */
  private Runnable mCurrentRunnable;
  /**
   * Zero-based index of the step being scheduled or run, reset to 0 on every start.
   */
  private int mCurrentIndex;

  private String mMacroUUID;
  private String mExecuteBy;

  private Macro mMacro;

  private boolean mUseBridge;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d(getClass().getSimpleName() + " started (onStartCommand)");

    super.onStartCommand(intent, flags, startId);

    // The system delivers a null intent when it restarts this sticky service, and with no macro to
    // resume the service stops.
    if (intent == null) {
      Logger.e(LOG_TAG + " started & stopped (intent is null)");
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!intent.hasExtra(MacroServiceUUID)) {
      Logger.e(LOG_TAG + " started & stopped (intent has no extra " + MacroServiceUUID + ")");
      stopSelf();
      return START_NOT_STICKY;
    }

    // A new start replaces the macro run so far: its thread ends, and its pending step with it
    if (mHandlerThread != null) {
      mHandlerThread.quit();
    }
    mHandlerThread = new HandlerThread("MacroServiceHandlerThread");
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());

    mCurrentIndex = 0;
    mMacroUUID = intent.getStringExtra(MacroServiceUUID);
    // An unknown UUID publishes an error and stops the service before any step runs.
    mMacro = DataManager.getInstance().getMacroByUUID(mMacroUUID);
    if (mMacro == null) {
      String errMsg = "mMacro is null";
      Logger.e(LOG_TAG, errMsg);

      // publish MQTT error msg
      MQTTUtils.publishMQTTErrorMessage(errMsg);

      stopSelf();
      return START_NOT_STICKY;
    }

    if (intent.hasExtra(MacroServiceExecutedBy)) {
      mExecuteBy = intent.getStringExtra(MacroServiceExecutedBy);
    }

    // Signals from this service are always sent with bridging off.
    mUseBridge = false;
    implementation();

    return START_STICKY;
  }

  @Override
  public synchronized void onDestroy() {
    // The pending step is cancelled and mCurrentRunnable is nulled under the lock, so a step
    // already running sees the mismatch and schedules nothing further.
    if (mHandler != null && mCurrentRunnable != null) {
      mHandler.removeCallbacks(mCurrentRunnable);
    }
    if (mHandlerThread != null) {
      mHandlerThread.quit();
    }
    mCurrentRunnable = null;
    mHandler = null;
    mHandlerThread = null;
    mExecuteBy = null;
    mMacroUUID = null;
    mMacro = null;
  }

  private void implementation() {
    if (mMacro == null) {
      // shall never happen but just in case
      String errMsg = "Macro " + mMacro.name + " is null";
      Logger.e(LOG_TAG, errMsg);

      // publish MQTT error msg
      MQTTUtils.publishMQTTErrorMessage(errMsg);

      stopSelf();
      return;
    }
    // A missing or empty command list is reported, and the service stops before any step is
    // scheduled.
    if (mMacro.list == null || mMacro.list.isEmpty()) {
      String errMsg = "Macro " + mMacro.name + " is empty";
      Logger.e(LOG_TAG, errMsg);

      // publish MQTT error msg
      MQTTUtils.publishMQTTErrorMessage(errMsg);

      stopSelf();
      return;
    }

    handleOneMacroCommand();
  }

  private void handleOneMacroCommand() {
    if (mMacro == null) {
      // shall never happen but just in case
      String errMsg = "mMacro is null";
      Logger.e(LOG_TAG, errMsg);

      // publish MQTT error msg
      MQTTUtils.publishMQTTErrorMessage(errMsg);

      stopSelf();
      return;
    }

    // mHandler is null only before the first start or after onDestroy, so this ends a chain that
    // has outlived its run.
    if (mHandler == null) {
      String errMsg = "Macro " + mMacro.name + ": mHandler is null";
      Logger.d(LOG_TAG, errMsg);

      // publish MQTT error msg
      MQTTUtils.publishMQTTErrorMessage(errMsg);

      stopSelf();
      return;
    }

    // A null here marks the end of the macro, which is the normal way a run finishes.
    final MacroCommand macroCommand = mMacro.commandAtIndex(mCurrentIndex);
    if (macroCommand == null) {
      Logger.d(LOG_TAG, "Macro " + mMacro.name + ": reach the end at index " + mCurrentIndex + ". Stopping...");
      stopSelf();
      return;
    }

    // delay_time is in seconds and is rounded to whole milliseconds: 2.25 becomes 2250 ms, and
    // 0.0004 becomes 0 and runs at once.
    int delayTime = Math.round(macroCommand.delay_time * 1000);
    String logString = "Macro " + mMacro.name + ": step " + mCurrentIndex + ", delay " + macroCommand.delay_time + " seconds";
    Logger.d(logString);
    // send MQTT message
    MQTTUtils.publishMQTTLogMessage(logString);

    mCurrentRunnable = new Runnable() {
      @Override
      public void run() {
        Context context = PluginApplication.getAppContext();

        String logString = "Macro " + mMacroUUID + ": " + mCurrentIndex + ". " + macroCommand.descriptionString(context);
        Logger.d(logString);

        // send signal
        if (macroCommand.taskerTask == null && macroCommand.deviceInfo != null && macroCommand.codeInfo != null) {
          // Runs only for a step with a device and a code but no task; a step with only a task
          // takes the branch below, and any other mix sends nothing yet still advances.
          BaseBroadcastReceiver.send(context,
              macroCommand.deviceInfo,
              macroCommand.codeInfo,
              false,
              true,
              mUseBridge);
        }

        if (macroCommand.taskerTask != null && macroCommand.deviceInfo == null && macroCommand.codeInfo == null) {
          // The task is started by its UUID alone, with the other arguments null.
          BaseActivity.executeTaskerTask(null, macroCommand.taskerTask.uuid, null);
        }

        // handle next, unless a new start or onDestroy has replaced or ended this run meanwhile
        synchronized (MacroService.this) {
          // The check, increment and scheduling happen atomically against onStartCommand and
          // onDestroy. Example: a restart during step 3 installs a new runnable, so the old step's
          // check fails and only the new run proceeds, from index 0.
          if (mCurrentRunnable == this) {
            mCurrentIndex++;
            handleOneMacroCommand();
          }
        }
      }
    };

    if (mHandler != null) {
      mHandler.postDelayed(mCurrentRunnable, delayTime);
    }
  }
}
