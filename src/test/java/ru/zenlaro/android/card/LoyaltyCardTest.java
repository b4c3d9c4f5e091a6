/*
 * Signs in from the loyalty screen and adds a 12-digit number. It checks the grouping, the list
 * and the number stored on the backend under key 1, then edits the card and deletes it after
 * confirmation. Finally it connects the last programme, which opens its own content instead of a
 * number field.
 */
package ru.zenlaro.android.card;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.ui.activities.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that the list shows all eight programmes, VTB24 last. */
@Config(qualifiers = "h1000dp")
public class LoyaltyCardTest extends JobTest {

    @Test
    public void numberCheckedAndKeptOnTheServerAndLocallyThenEditedAndDeleted() {
        home("Москва").drawer("nav_loyalty");
        // Taps in order: the sign-in entry, the network, the confirm button and the add-card item.
        device.tap("social_network_enter").tap("\"ВКонтакте\"").tap("\"Войти\"").tap("\"Добавить номер карты\"");
        device.type("loyalty_card_number", "123456789012");
        // Twelve digits are shown in three groups of four.
        assertEquals("1234 5678 9012", ((TextView) device.find("loyalty_card_number")).getText().toString());
        device.tap("card_save_button");
        assertTrue(device.activity() instanceof HomeActivity);
        assertTrue(screen(), screen().contains("1234 5678 9012"));
        // The backend stub keeps the number under key 1, and the edit below must replace it there.
        assertEquals("123456789012", backend.loyaltyTokens().get(1));

        // Opens the saved card, then its edit menu item.
        device.tap("\"1234 5678 9012\"").menu("menu_card_edit_item");
        device.type("loyalty_card_number", "210987654321").tap("card_save_button");
        assertTrue(screen(), screen().contains("2109 8765 4321"));
        assertEquals("210987654321", backend.loyaltyTokens().get(1));

        device.tap("\"2109 8765 4321\"").menu("menu_card_delete_item");
        assertTrue(screen(), screen().contains("Удалить бонусную карту?"));
        device.tap("\"Удалить\"");
        assertTrue(device.activity() instanceof HomeActivity);
        assertFalse(screen(), screen().contains("2109 8765 4321"));
        // After deletion the key is gone, not just emptied.
        assertFalse(backend.loyaltyTokens().containsKey(1));

        // This programme shows its own content view rather than the number field; its ready button
        // marks it connected.
        device.tap("\"Подключить\"");
        assertTrue(device.find("vtb_content").isShown());
        assertFalse(device.find("loyalty_card_number").isShown());
        device.tap("vtb_ready_button");
        assertTrue(screen(), screen().contains("Подключена"));
    }
}
