/*
 * Adds a payment card after checking the wrong-number, wrong-date and expired messages, then saves
 * it. It checks that the private file is non-empty and never holds the number in clear, and that a
 * duplicate is refused. It then edits the date and deletes the card, expecting the file to be
 * removed.
 */
package ru.zenlaro.android.card;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import ru.zenlaro.android.JobTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PaymentCardsTest extends JobTest {

    /**
     * The file is read raw from the app's private files to inspect what is stored.
     */
    private final File file = RuntimeEnvironment.getApplication().getFileStreamPath("payment_cards");

    @Test
    public void cardAddedEditedAndDeletedKeptEncryptedInThePrivateFile() throws IOException {
        // A two-digit year three years ahead, so a year ending in 40 gives "43" and the date stays
        // valid.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 3);
        home("Москва").drawer("nav_cards").tap("fab");
        // The last digit changed from 1 to 2 fails the Luhn check.
        device.type("payment_card_number", "4111111111111112");
        assertTrue(screen(), screen().contains("Неверный номер карты"));
        device.type("payment_card_number", "4111111111111111").type("payment_card_date", "13" + year);
        // Month 13 is refused as a wrong date; the screen text shows the field values in brackets.
        assertTrue(screen(), screen().contains("[4111 1111 1111 1111]\n[13/" + year + "]\nНеверная дата"));
        // 01/20 lies in the past, so the card counts as expired and the save button is hidden.
        device.type("payment_card_date", "0120");
        assertTrue(screen(), screen().contains("Срок действия карты истёк"));
        assertFalse(device.find("card_save_button").isShown());
        device.type("payment_card_date", "12" + year).tap("card_save_button");
        assertTrue(screen(), screen().contains("4111 **** **** 1111\nДействует до 12/" + year));
        assertTrue(screen(), screen().contains("Карта сохранена"));
        assertNotNull(((ImageView) device.find("paymentCardTypeIcon")).getDrawable());
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file must hold something, yet never the number in clear.
        assertFalse(stored, stored.isEmpty() || stored.contains("4111111111111111"));

        // The same number and date again is refused as a duplicate; back leaves the form.
        device.tap("fab").type("payment_card_number", "4111111111111111").type("payment_card_date", "12" + year)
                .tap("card_save_button");
        assertTrue(screen(), screen().contains("Эта карта уже добавлена"));
        device.back();

        device.tap("\"4111 **** **** 1111\"");
        assertTrue(screen(), screen().contains("4111 **** **** 1111]\n[12/" + year + "]"));
        device.menu("menu_card_edit_item").type("payment_card_date", "11" + year).tap("card_save_button");
        assertTrue(screen(), screen().contains("4111 **** **** 1111\nДействует до 11/" + year));

        device.tap("\"4111 **** **** 1111\"").menu("menu_card_delete_item");
        assertTrue(screen(), screen().contains("Удалить банковскую карту?"));
        device.tap("\"Удалить\"");
        assertTrue(screen(), screen().contains("Карта удалена"));
        assertFalse(screen(), screen().contains("4111"));
        // Deleting the only card removes the file itself, not just its contents.
        assertFalse(file.exists());
    }
}
