// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: a plain Service whose
// onMessageReceived a test (playing the push relay) calls with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
