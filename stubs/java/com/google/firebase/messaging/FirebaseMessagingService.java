/*
 * Stand-in for Firebase Cloud Messaging's service (its token comes only from Google's servers):
 * the host calls onNewToken when the push token changes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
