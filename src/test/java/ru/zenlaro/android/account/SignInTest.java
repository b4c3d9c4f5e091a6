/*
 * Signs in through the drawer with VKontakte. It checks the bind request type, the success message
 * and the shown email, and the follow-up requests for the avatar, orders and favourite cinemas. It
 * then relaunches the device and expects the saved token in the next bind and the email shown
 * without a new sign-in.
 */
package ru.zenlaro.android.account;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AccountTest {

    @Test
    public void signInFromTheDrawerBindsTheUserShowsTheProfileAndIsReboundAtTheNextStart() {
        home("Москва");
        device.drawer("Войти");
        chooseNetworkAndSignIn("ВКонтакте");

        // The token saved after sign-in; the relaunch must send this same value.
        String token = token();
        assertNotNull(token);
        assertTrue(received("POST user/bind"), received("POST user/bind").contains("\"type\":\"vkontakte\""));
        assertTrue(screen(), screen().contains("Вы вошли в аккаунт"));
        assertEquals("user1001@example.com", ((TextView) device.find("textViewEmail")).getText().toString());
        // The pattern accepts any avatar size, such as 100x100.
        assertNotNull(received("GET images/\\d+x\\d+/av/"));
        assertNotNull(received("GET orders"));
        assertNotNull(received("PUT user/cinemas/fav"));

        // Closing and launching a fresh Device simulates the next start of the app.
        device.close();
        device = new Device().launch();
        // The splash polls for its data every 500 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
        // The rebind at start carries the earlier token rather than a new sign-in.
        assertTrue(received("POST user/bind"), received("POST user/bind").contains("\"user_token\":\"" + token + "\""));
        assertEquals("user1001@example.com", ((TextView) device.find("textViewEmail")).getText().toString());
    }
}
