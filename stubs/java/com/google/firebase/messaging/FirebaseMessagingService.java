// Stand-in for Firebase Cloud Messaging (not served by the registries): a Service that turns a MESSAGING_EVENT Intent's extras into a RemoteMessage and calls onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Action of the Intent that delivers a message (as the device would). Its extras are read as by
     * RemoteMessage(Bundle): "from", "gcm.notification.title", "gcm.notification.body", and every
     * other string extra as a data entry.
     */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(message);
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "FirebaseMessagingService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
