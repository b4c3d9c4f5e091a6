/*
 * Started by the alarm that AlarmTask sets, this service posts a notification for a
 * MovieNotification and then stops itself. onStartCommand acts only when the INTENT_NOTIFY extra
 * is true, and it rebuilds the notification from the "movieNotification" bundle. An ALARM tap
 * opens the seances screen and a REVIEW tap opens the review screen, each with a parent back
 * stack. The movie id is both the PendingIntent request code and the notification id, so a later
 * notification for the same movie replaces the earlier one.
 */
package ru.zenlaro.android.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.movie.review.MovieReviewActivity;
import ru.zenlaro.android.ui.movie.seance.MovieSeancesActivity;

public class NotifyService extends Service {
    /**
     * Extra key that AlarmTask sets to true on its alarm intents.
     */
    public static final String INTENT_NOTIFY = NotifyService.class.getPackage().getName() + "INTENT_NOTIFY";

    /**
     * Returned from onBind so a bound client can reach this instance through ServiceBinder.
     */
    private final IBinder mBinder = new ServiceBinder();

    private SimpleLogger mLogger = new SimpleLogger(NotifyService.class.getSimpleName());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLogger.i("Received start id " + startId + ": " + intent);

        // Starts without the flag post nothing and never reach stopSelf.
        if (intent.getBooleanExtra(INTENT_NOTIFY, false)) {
            MovieNotification movieNotification =
                    MovieNotification.fromBundle(intent.getBundleExtra("movieNotification"));
            showNotification(movieNotification);
        }

        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void showNotification(MovieNotification movieNotification) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification_alarm)
                        .setAutoCancel(true)
                        .setContentTitle(movieNotification.getTitle());

        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(bm);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        switch (movieNotification.getNotificationType()) {
            case ALARM:
                // API 15 alone gets a fixed resource text instead of the big-text style.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    builder.setContentText(getText(R.string.alarm_notification_content_text_ice_cream_sandwich));
                } else {
                    String title = movieNotification.getTitle();
                    String notification = getString(R.string.alarm_notification_content_text);
                    // The resource is a format pattern that receives the movie title as its
                    // argument.
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(notification, title)));
                }
                MovieInfoResponse movie = movieNotification.getMovie();
                Intent resultIntent = new Intent(this, MovieSeancesActivity.class);
                resultIntent.setPackage(MovieSeancesActivity.class.getPackage().getName());
                // Without a movie, the seances screen opens with no selected tab and no movie
                // extras.
                if (movie != null) {
                    resultIntent.putExtra("bundle_selected_tab", movie.getPremiereDateRussia());
                    BundleManager.toBundle(resultIntent, movie);
                }
                // Inserts the manifest-declared parents, so Back moves up through the app instead
                // of leaving it.
                stackBuilder.addParentStack(MovieSeancesActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                break;

            case REVIEW:
                builder.setContentText(getText(R.string.movie_review_notification_text));
                resultIntent = new Intent(this, MovieReviewActivity.class);
                resultIntent.setPackage(MovieReviewActivity.class.getPackage().getName());
                // Here the whole notification is bundled, not just the movie as in the ALARM case.
                BundleManager.toBundle(resultIntent, movieNotification);
                stackBuilder.addParentStack(MovieReviewActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                break;

            default:
                break;
        }

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        movieNotification.getMovieId(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(movieNotification.getMovieId(), builder.build());

        // Drops the stored alarm entry for this notification once it has been posted.
        PreferencesManager.removeMovieAlarm(getApplicationContext(), movieNotification);

        // Stops after each notification, and START_NOT_STICKY keeps the system from restarting it.
        stopSelf();
    }

    /**
     * Binder for local clients; getService is visible only within this package.
     */
    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }
}
