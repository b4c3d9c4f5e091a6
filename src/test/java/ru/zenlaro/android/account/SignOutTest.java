/*
 * Checks sign-out in both outcomes. After a confirmed sign-out, the unbind request is sent, the
 * token, social type and email are cleared, the header email is empty and the sign-in entry shows
 * again. When sign-out fails after a backend reset, an error is shown and the token stays.
 */
package ru.zenlaro.android.account;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenlaro.android.client.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignOutTest extends AccountTest {

    @Test
    public void signOutUnbindsClearsTheStoredAccountAndResetsTheHeader() {
        Context app = RuntimeEnvironment.getApplication();
        home("Москва");
        // This sign-in starts from the bonus cards screen with Facebook instead of the drawer.
        device.drawer("Бонусные карты").tap("social_network_enter");
        chooseNetworkAndSignIn("Facebook");
        assertTrue(received("POST user/bind"), received("POST user/bind").contains("\"type\":\"facebook\""));
        assertNotNull(token());
        // While signed in, that screen's sign-in entry is hidden.
        assertFalse(device.find("social_network_enter").isShown());

        device.drawer("Выйти");
        // A confirmation dialog comes first; the quoted text taps its button rather than the
        // drawer item.
        assertTrue(screen(), screen().contains("Выйти из аккаунта?"));
        device.tap("\"Выйти\"");

        assertNotNull(received("GET user/unbind"));
        assertTrue(screen(), screen().contains("Вы вышли из аккаунта"));
        assertNull(token());
        // After clearing, the social type reads back as null but the email as an empty string.
        assertNull(PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(app));
        assertEquals("", PreferencesManager.restoreUserEmailFromPreferences(app));
        assertEquals("", ((TextView) device.find("textViewEmail")).getText().toString());
        assertTrue(device.find("social_network_enter").isShown());
    }

    @Test
    public void aFailedSignOutSaysSoAndKeepsTheAccount() {
        home("Москва");
        device.drawer("Войти");
        chooseNetworkAndSignIn("ВКонтакте");
        String token = token();

        // After backend.reset() the unbind is expected to fail.
        backend.reset();
        device.drawer("Выйти").tap("\"Выйти\"");

        assertTrue(screen(), screen().contains("Не удалось выйти из аккаунта"));
        // Compared with the token read before the attempt: a failed sign-out must not touch it.
        assertEquals(token, token());
    }
}
