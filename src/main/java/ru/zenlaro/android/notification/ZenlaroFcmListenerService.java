/*
 * Turns incoming Firebase messages that carry a notification payload into status-bar
 * notifications. onMessageReceived takes the title and body from the payload and the optional url,
 * image_url and large_icon keys from the data map. A present image_url routes to
 * generateImageNotification, which downloads the picture and falls back to generateNotification
 * when no bitmap results. Both builders open the url through a browsable view intent when one is
 * given, or HomeActivity otherwise, and every notification uses id 0.
 */
package ru.zenlaro.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.ui.activities.HomeActivity;

public class ZenlaroFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "ZenlaroFcmListenerService";
    private final SimpleLogger mLogger = new SimpleLogger(ZenlaroFcmListenerService.TAG);

    /**
     * Decodes Base64 into the large icon. Null or empty input, or bytes BitmapFactory cannot read,
     * give null, which leaves the notification with no large icon; malformed Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    private Bitmap decodeImage(String standartSMS_Icon) {
        Bitmap decodedByte = null;
        if (standartSMS_Icon != null && !standartSMS_Icon.equals("")) {
            byte[] encodeByte = Base64.decode(standartSMS_Icon, Base64.DEFAULT);
            if (encodeByte != null) {
                decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            }
        }

        return decodedByte;
    }

    /**
     * Fetches and decodes the image on the calling thread. An IOException is printed and gives
     * null, and so does content BitmapFactory cannot decode; a malformed URL raises
     * MalformedURLException, a subclass of IOException, so it also gives null.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Uses the plain icon for the brand matching brand_type_formula_kino or on Lollipop and later,
     * and the colored icon otherwise. For example, another brand on API 19 gets
     * ic_push_notification_colored, while the same brand on API 21 gets ic_push_notification.
     */
    private int getSmallIconId(final Context context) {
        final int notificationIconId;
        final int kino = context.getResources().getInteger(R.integer.brand_type_formula_kino);
        final int brandType = Config.getBrandType();

        if (brandType == kino || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIconId = R.drawable.ic_push_notification;
        } else {
            notificationIconId = R.drawable.ic_push_notification_colored;
        }

        return notificationIconId;
    }

    private void generateNotification(Context context, String title,
                                      String message, String url, String standartSMSIcon) {
        int icon = getSmallIconId(context);
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;

        // A null or empty title falls back to the app name.
        if (title == null || title.equals("")) {
            title = context.getString(R.string.app_name);
        }

        // A null or empty url opens HomeActivity instead of a browser view.
        if (url != null && !url.equals("")) {
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(url));
            notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            notificationIntent = new Intent(context, HomeActivity.class);
        }
        // If the target is already running in the task, the activities above it are cleared and it
        // receives the intent through onNewIntent instead of being recreated.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // FLAG_ONE_SHOT lets the tap intent be sent only once.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setSmallIcon(icon)
                .setLargeIcon(decodeImage(standartSMSIcon))
                .setWhen(when)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Notification notification = builder.build();

        // The fixed id 0 makes each push replace the one before instead of stacking.
        notificationManager.notify(0, notification);
    }

    /**
     * Shares the title, intent, sound and icon handling of generateNotification but shows the
     * downloaded image through BigPictureStyle. The download runs on the thread that delivers the
     * message, so a slow server delays the notification.
     */
    private void generateImageNotification(Context context, String title,
                                           String message, String url, String imageUrl, String standartSMSIcon) {
        Bitmap bm = null;

        if (imageUrl != null && !imageUrl.equals("")) {
            bm = downloadBitmap(imageUrl);
        }

        // An empty image_url, a failed download and undecodable data all fall back to the
        // text-only notification.
        if (bm == null) {
            generateNotification(context, title, message, url, standartSMSIcon);
        } else {
            int icon = getSmallIconId(context);
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent;

            if (title == null || title.equals("")) {
                title = context.getString(R.string.app_name);
            }

            if (url != null && !url.equals("")) {
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(url));
                notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                notificationIntent = new Intent(context, HomeActivity.class);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri alarmSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setSmallIcon(icon)
                    .setSound(alarmSound)
                    .setAutoCancel(true)
                    .setLargeIcon(decodeImage(standartSMSIcon))
                    .setWhen(when)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm));

            Notification notification = builder.build();

            // Shares id 0 with text notifications, so either kind replaces the other.
            notificationManager.notify(0, notification);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service's own context, used for resources and system services.
        Context context = getBaseContext();
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        mLogger.d("From: " + from);

        mLogger.i("Received message");

        // Data-only messages without a notification payload are ignored and show nothing.
        if (message.getNotification() != null) {
            String body = message.getNotification().getBody();
            String notificationTitle = message.getNotification().getTitle();

            //Get params
            String url = null;
            String imageBmp_url = null;
            String standartSMSIconBmp = null;

            if (data != null) {
                mLogger.i("Message bundle: " + data);
                url = data.get("url");
                imageBmp_url = data.get("image_url");
                standartSMSIconBmp = data.get("large_icon");
                mLogger.d("Message: " + body);
            }
            // A missing body falls back to the app name, while a missing title is handled later
            // inside the builders.
            if (body == null) {
                body = getString(R.string.app_name);
            }

            // Any non-null image_url takes the image path, even an empty one, which
            // generateImageNotification then sends to the text path.
            if (imageBmp_url != null) {
                generateImageNotification(context, notificationTitle, body, url, imageBmp_url, standartSMSIconBmp);
            } else {
                generateNotification(context, notificationTitle, body, url, standartSMSIconBmp);
            }

        }
    }
}
