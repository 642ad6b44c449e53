/*
 * Test screen with three buttons that exercise the Broadlink device library and the Tasker
 * integration. Discover asks the library for probed devices on a worker thread and registers each
 * one. Depending on device type, it then reads temperature, or refreshes status, sends a control
 * code and logs the results. The second button checks Tasker permission and status, logs the
 * stored Tasker tasks and broadcasts a Tasker task by name. The third broadcasts a plugin query
 * request that names the event activity. The library instance is obtained once in onCreate and
 * shared by the handlers.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.MP1Status;
import com.example.broadlinksdkdemo.S1Status;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.plugin.TaskerPlugin;

public class BroadlinkAPIActivity extends BaseActivity {

	private static final String LOG_TAG = "BroadlinkAPIActivity";

	private BroadlinkAPIFull mBroadlinkAPI;
	private Gson mGson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadlink_api);

		mGson = new Gson();
		// Obtained once through the library's getInstance and kept for the activity's lifetime;
		// onBtnDiscover does nothing while it is null.
		mBroadlinkAPI = BroadlinkAPIFull.getInstance(this);
		initialiseUI();
		new Thread(new Runnable() {
			@Override
			public void run() {
				initialiseData();
			}
		}).start();
	}

	protected void initialiseUI() {
		View btnDiscover = findViewById(R.id.btnDiscover);
		btnDiscover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnDiscover(v);
			}
		});

		View btnTest1 = findViewById(R.id.btnTest1);
		btnTest1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnTest(v);
			}
		});

		View btnTest2 = findViewById(R.id.btnTest2);
		btnTest2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnTestEventPlugin(v);
			}
		});
	}

	protected void initialiseData() {}

	private void onBtnDiscover(View v) {
		if (mBroadlinkAPI != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Probing and every following device call run on this worker thread, away from
					// the UI thread.
					ArrayList<DeviceInfo> devicesList = mBroadlinkAPI.getProbeList();
					if (devicesList != null) {
						for (DeviceInfo deviceInfo : devicesList) {
							String errorMessage = mBroadlinkAPI.addDevice(deviceInfo);
							// A non-blank message from addDevice means registration failed; the
							// device is logged and skipped, with no further calls made to it.
							if (errorMessage != null && errorMessage.trim().length() > 0) {
								Logger.e(LOG_TAG, errorMessage);
								continue;
							}

							// Test
						    if (deviceInfo.checkCanGetTemperature() && deviceInfo.checkCanSendCodeDevice()) {
						        mBroadlinkAPI.getTemperature(deviceInfo);
						    }
						    if (deviceInfo.checkS1Device()) {
						        S1Status s1Status = mBroadlinkAPI.S1CRefresh(deviceInfo);
						        if (s1Status != null) {
						            // The S1 status is stored on the device object only when a
						            // refresh returns one, so a failed refresh keeps the previous
						            // value.
						            deviceInfo.s1status = s1Status;
						        }
						    }
						    if (deviceInfo.checkMP1Device()) {
						        MP1Status mp1Status = mBroadlinkAPI.MP1Refresh(deviceInfo);
						        Logger.i("MP1 Status: " + mp1Status.debugString());

						        // Status is read and logged both before and after this control
						        // code is sent, so the log shows its effect.
						        CodeInfo temp = new CodeInfo(false, true, false, true);
						        mBroadlinkAPI.MP1Control(deviceInfo, temp);

								mp1Status = mBroadlinkAPI.MP1Refresh(deviceInfo);
								Logger.i("MP1 Status: " + mp1Status.debugString());
						    }
						}
					}
				}
			}).start();
		}
	}

	private void onBtnTest(View v) {
		Logger.d("onBtnTest1");
		if (!TaskerIntent.havePermission(this)) {
			showToastErrorMessage("No permission to integrate with Tasker");
		}
		else {
			// A non-null status string explains why Tasker can't be used and is shown in place of
			// running a task.
			String statusString = TaskerIntent.testStatusString(this);
			if (statusString != null) {
				showToastErrorMessage(statusString);
			}
			else {
				// Valid integration with Tasker
				ArrayList<TaskerTask> tasks = DataManager.getTaskerTaskArrayList(this);
				for (TaskerTask model: tasks) {
					Logger.d("ID: " + model.uuid + " • Name: " + model.original_name);
				}
				// Built with a fixed task name and sent as a broadcast for Tasker to run.
				TaskerIntent intent = new TaskerIntent("Abc");
				sendBroadcast(intent);
			}
		}
	}

	private void onBtnTestEventPlugin(View v) {
		Logger.d("onBtnTestEventPlugin");

		// Send REQUEST_QUERY event
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
		intent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", TaskerEventActivity.class.getName());
		// Adds the pass-through message ID that the TaskerPlugin helper attaches to event query
		// requests.
		TaskerPlugin.Event.addPassThroughMessageID(intent);
		sendBroadcast(intent);
	}
}
