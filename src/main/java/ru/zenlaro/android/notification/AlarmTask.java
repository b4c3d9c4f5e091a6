/*
 * Schedules or cancels an AlarmManager alarm that starts NotifyService for a MovieNotification.
 * Both paths use the movie id as the PendingIntent request code, so a cancel matches the alarm set
 * for the same movie.
 */
package ru.zenlaro.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.zenlaro.android.client.MovieNotification;

public class AlarmTask implements Runnable {
    private final Context mContext;
    private final MovieNotification mMovieNotification;

    private boolean mCancelAlarm;

    public AlarmTask(Context context, MovieNotification movieNotification, boolean cancelAlarm) {
        mContext = context;
        mMovieNotification = movieNotification;
        mCancelAlarm = cancelAlarm;
    }

    /**
     * mCancelAlarm picks the path, and the work runs on the caller's thread.
     */
    @Override
    public void run() {
        if (mCancelAlarm) {
            cancelAlarm();
        } else {
            startAlarm();
        }
    }

    private void startAlarm() {
        Intent intent = new Intent(mContext, NotifyService.class);
        intent.setPackage(NotifyService.class.getPackage().getName());
        intent.putExtra(NotifyService.INTENT_NOTIFY, true);
        intent.putExtra("movieNotification", mMovieNotification.toBundle());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so rescheduling a movie updates its alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(mContext,
                mMovieNotification.getMovieId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC takes wall-clock milliseconds and does not wake the device; a notify time already in
        // the past fires at once.
        alarmManager.set(AlarmManager.RTC, mMovieNotification.getNotifyTime(), pendingIntent);
    }

    private void cancelAlarm() {
        // This intent carries no extras, and PendingIntent matching ignores extras, so it still
        // matches the one built in startAlarm.
        Intent intent = new Intent(mContext, NotifyService.class);
        intent.setPackage(NotifyService.class.getPackage().getName());
        PendingIntent pendingIntent = PendingIntent.getService(mContext,
                mMovieNotification.getMovieId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
