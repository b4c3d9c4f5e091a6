/*
 * A bound service whose clients call setAlarm through ServiceBinder to schedule or cancel a movie
 * alarm via AlarmTask. Starting it only logs, and START_STICKY asks the system to recreate it
 * after the process is killed.
 */
package ru.zenlaro.android.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.restapi.SimpleLogger;

public class ScheduleService extends Service {
    private final IBinder mBinder = new ServiceBinder();

    private SimpleLogger logger = new SimpleLogger(ScheduleService.class.getSimpleName());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("Received start id " + startId + ": " + intent);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setAlarm(MovieNotification movieNotification, boolean cancelAlarm) {
        // Runs AlarmTask on the caller's thread with the application context.
        new AlarmTask(getApplicationContext(), movieNotification, cancelAlarm).run();
    }

    public class ServiceBinder extends Binder {
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }
}
