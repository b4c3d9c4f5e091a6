/*
 * Sends an FCM message with title, body, url and image, and waits for notification 0. It checks
 * the title and text, the picture's aspect ratio and that the content intent opens the url. It
 * then expects no registration request before a token refresh and one carrying the current token
 * after it. ParseTest also uses await.
 */
package ru.zenlaro.android.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenlaro.android.JobTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FCM messages become notifications; a refreshed FCM token is registered with the server. */
public class PushTest extends JobTest {

    /** Waits for background work; the main looper's clock runs along (delayed messages fire). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper clock 50 ms and sleeping 50 ms, so about 10
        // s of real time at most; the final assertion reports the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // The looper clock lets delayed main-thread messages fire, while the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void messageShowsItsPictureAndOpensItsUrlAndARefreshedTokenIsRegistered() throws Exception {
        String url = backend.baseUrl() + "offer";
        device.push("title=Премьера", "body=Скидка на первый сеанс", "url=" + url,
                "image_url=" + backend.baseUrl() + "images/640x320/pr/om/promo.png");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(0) != null);
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("Премьера", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Скидка на первый сеанс", n.extras.getString(Notification.EXTRA_TEXT));
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Any size with width over height within 0.05 of 2.0 passes, for example 640x320 or
        // 320x160.
        assertEquals(2.0, picture.getWidth() / (double) picture.getHeight(), 0.05);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());

        // Baseline: no registration before the refresh, so the later request is due to it.
        assertFalse(backend.received().stream().anyMatch(r -> r.startsWith("POST registration")));
        device.pushToken();
        await(() -> backend.received().stream().anyMatch(r -> r.startsWith("POST registration")));
        // The registration must carry the current FCM token in the deviceIdEncrypted field.
        assertTrue(backend.received().stream().anyMatch(r -> r.startsWith("POST registration")
                && r.contains("\"deviceIdEncrypted\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"")));
    }
}
