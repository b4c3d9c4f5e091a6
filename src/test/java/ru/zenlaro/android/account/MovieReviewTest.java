/*
 * Drives the review flow that starts from a bought ticket's review notification. The helper opens
 * a movie, builds a REVIEW notification for a stub order, runs the alarm task and starts the
 * posted notification's saved intent as if the user tapped it. The first test signs in from the
 * review screen and checks the likes request and the published message. The second checks when the
 * send button is shown, and that it comes back after a send fails while the backend is stopped.
 * The helper stores the movie id in a field that later steps read.
 */
package ru.zenlaro.android.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RatingBar;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.notification.AlarmTask;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import stubs.backend.Backend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MovieReviewTest extends AccountTest {

    /**
     * Set by openReviewNotification and used as both the notification id and part of the expected
     * likes path, so it is valid only after the helper has run.
     */
    private int movieId;

    /** A ticket for the movie was bought: the review alarm fires and the user opens its notification. */
    private void openReviewNotification() {
        Context app = RuntimeEnvironment.getApplication();
        device.tap("movie_poster_foreground");
        MovieInfoResponse movie = BundleManager.getMovie(device.activity());
        movieId = movie.getId();
        device.back();
        // An order carrying only id 5001; the first test expects this id inside the sent review.
        OrderResponse order = new Gson().fromJson("{\"id\":5001}", OrderResponse.class);
        // The task runs at once, stamped with the current time; the posted notification is then
        // expected under the movie id.
        new AlarmTask(app, new MovieNotification(movie, System.currentTimeMillis(),
                MovieNotification.NotificationType.REVIEW, order), false).run();
        device.alarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(movieId);
        // Starting the saved intent of the content intent stands in for tapping the notification.
        device.start(shadowOf(posted.contentIntent).getSavedIntent());
    }

    /**
     * The test treats the send button's visibility as the sign that the review may be sent.
     */
    private boolean sendShown() {
        return device.find("button_review_edit_send").isShown();
    }

    @Test
    public void reviewNotificationLeadsThroughSignInToASentAndPublishedReview() {
        home("Москва");
        openReviewNotification();
        assertTrue(screen(), screen().contains("Отзыв о фильме") && screen().contains("Северный ветер")
                && screen().contains("Facebook"));

        // Sign-in happens from the review screen itself; the wait lets its requests finish.
        device.tap("login_via_vkontakte").waitMs(1000);
        ((RatingBar) device.find("review_rating_bar")).setRating(4);
        device.type("review_editText", "Хороший фильм");
        device.tap("review_publish").tap("button_review_edit_send").waitMs(1000);

        // The review goes out as a POST to the movie's likes path and must carry rating 4, the
        // text and order id 5001.
        String like = received("POST movies/" + movieId + "/likes");
        assertTrue(like, like.contains("\"rating\":4") && like.contains("Хороший фильм") && like.contains("5001"));
        assertTrue(screen(), screen().contains("Хороший фильм") && screen().contains("Отзыв опубликован во ВКонтакте"));
    }

    @Test
    public void sendNeedsARatingAndAnEmptyOrFittingTextAndComesBackAfterAFailedSend() throws IOException {
        home("Москва");
        device.drawer("Войти");
        chooseNetworkAndSignIn("ВКонтакте");
        openReviewNotification();
        // With no rating yet, the send button stays hidden.
        assertFalse(sendShown());
        ((RatingBar) device.find("review_rating_bar")).setRating(1);
        assertTrue(sendShown());
        // Length bounds: 3 characters hide the button, 4 show it, 255 show it and 256 hide it, so
        // non-empty text must be 4 to 255 long.
        device.type("review_editText", "abc");
        assertFalse(sendShown());
        device.type("review_editText", "abcd");
        assertTrue(sendShown());
        // Filling 255 NUL chars and replacing them gives a string of 255 'x'.
        device.type("review_editText", new String(new char[255]).replace('\0', 'x'));
        assertTrue(sendShown());
        device.type("review_editText", new String(new char[256]).replace('\0', 'x'));
        assertFalse(sendShown());

        // Empty text with a rating is accepted; stopping the backend makes the send fail.
        device.type("review_editText", "");
        backend.stop();
        try {
            device.tap("button_review_edit_send").waitMs(1000);
            assertTrue(screen(), screen().contains("Не удалось отправить отзыв"));
            device.tap("\"Отмена\"");
            // After the error dialog is dismissed, the button must be back so the user can retry.
            assertTrue(sendShown());
        } finally {
            // The backend is restarted in finally, so a failed assertion does not leave later
            // tests without it.
            backend = Backend.start(Backend.DEFAULT_PORT);
        }
    }
}
