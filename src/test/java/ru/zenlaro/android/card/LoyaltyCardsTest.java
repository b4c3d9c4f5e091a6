/*
 * Checks the loyalty screen before and after sign-in. Signed out, it shows the sign-in panel and
 * no add-card item. Signed in, the panel and entry hide and the add-card item and programme icon
 * appear. A pull to refresh must end with the spinner off and the list intact, and tapping add
 * opens LoyaltyCardActivity with a programme's hint.
 */
package ru.zenlaro.android.card;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.ui.card.LoyaltyCardActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoyaltyCardsTest extends JobTest {

    @Test
    public void signInPanelUntilSignedInThenTheProgrammesOpenTheirCards() {
        home("Москва").drawer("nav_loyalty");
        assertTrue(screen(), screen().contains("Войдите, чтобы добавить бонусные карты"));
        assertTrue(device.find("ll_card_transparent").isShown());
        assertFalse(screen().contains("Добавить номер карты"));

        device.tap("social_network_enter").tap("\"ВКонтакте\"").tap("\"Войти\"");
        assertFalse(device.find("ll_card_transparent").isShown());
        assertFalse(device.find("social_network_enter").isShown());
        assertTrue(screen(), screen().contains("Добавить номер карты"));
        assertTrue(device.find("loyalty_icon").isShown());

        // The refresh must finish rather than leave the spinner running, and must keep the list.
        device.refresh();
        assertFalse(((SwipeRefreshLayout) device.find("refresh")).isRefreshing());
        assertTrue(screen(), screen().contains("Добавить номер карты"));

        device.tap("\"Добавить номер карты\"");
        assertTrue(device.activity() instanceof LoyaltyCardActivity);
        // The card screen names a programme and its hint about the 12 digits on the back of the
        // card.
        assertTrue(screen(), screen().contains("Билайн"));
        assertTrue(screen(), screen().contains("12 цифр с обратной стороны карты"));
    }
}
