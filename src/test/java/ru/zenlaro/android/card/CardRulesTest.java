/*
 * Checks the card rules directly on views and helpers in Robolectric, without driving the app. It
 * covers the card number field's checks and masking, card types by prefix, the expiry field's
 * month and date rules, and a Cryptor round trip.
 */
package ru.zenlaro.android.card;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

import ru.zenlaro.android.crypting.Cryptor;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.card.DateInputEditText;
import ru.zenlaro.android.ui.customview.CardNumberMaskedEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /**
     * The application context lets the views be created outside any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cardNumberNeedsLuhnAndASupportedTypeByItsPrefix() {
        CardNumberMaskedEditText number = new CardNumberMaskedEditText(context);
        // 5500000000000004 passes the Luhn check.
        number.setDigits("5500000000000004");
        assertTrue(number.isValid());
        number.setReadOnly(true);
        // Read-only mode shows the first and last four digits and masks the middle eight.
        assertEquals("5500 **** **** 0004", number.getText().toString());
        assertTrue(number.isComplete());
        number.setReadOnly(false);
        // Swapping the last two digits breaks the Luhn sum.
        number.setDigits("5500000000000040");
        assertFalse(number.isValid());
        // Editing the text directly to 15 digits is also invalid, not only setDigits input.
        number.getText().replace(0, number.length(), "550000000000000");
        assertFalse(number.isValid());

        // The type comes from the prefix: 4 for visa, 5018 for maestro, 55 for mastercard.
        assertEquals("visa", UiUtil.getCardType("4111111111111111"));
        assertEquals("maestro", UiUtil.getCardType("5018000000000009"));
        assertEquals("mastercard", UiUtil.getCardType("5500000000000004"));
        // Both numbers pass Luhn (sums of 20 and 140), so they are refused only for their prefix.
        assertFalse(UiUtil.isCardSupported("340000000000009"));
        assertFalse(UiUtil.isCardSupported("9999999999999995"));
    }

    @Test
    public void expiryDateHoldsThroughItsMonthAndAnImpossibleMonthIsWrong() {
        DateInputEditText date = new DateInputEditText(context);
        Calendar month = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; the field shows MM/YY, so month 3 shows as
        // 03/ followed by the year's last two digits.
        date.setDateCardInfo(String.valueOf(month.get(Calendar.MONTH) + 1), String.valueOf(month.get(Calendar.YEAR)));
        String shown = String.format(Locale.US, "%02d/%02d", month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR) % 100);
        assertEquals(shown, date.getText().toString());
        // The current month is not expired: a card holds through its month.
        assertFalse(date.isExpired());
        date.setReadOnly(true);
        assertEquals(shown, date.getText().toString());
        assertEquals(shown, date.getSelectedMonth() + "/" + date.getSelectedYear());

        // One month back, which Calendar wraps across a year boundary, is expired but still a real
        // date.
        month.add(Calendar.MONTH, -1);
        date.setDateCardInfo(String.valueOf(month.get(Calendar.MONTH) + 1), String.valueOf(month.get(Calendar.YEAR)));
        assertTrue(date.isExpired());
        assertFalse(date.isWrongDate());

        // Month 13 is a wrong date and also counts as expired, even a year ahead; an empty year
        // counts as expired too.
        date.setDateCardInfo("13", String.valueOf(month.get(Calendar.YEAR) + 1));
        assertTrue(date.isWrongDate());
        assertTrue(date.isExpired());
        date.setDateCardInfo("1", "");
        assertTrue(date.isExpired());
    }

    @Test
    public void cardsTextComesBackOnlyWithItsPassword() {
        Cryptor cryptor = new Cryptor();
        // Two cards joined by '[', each with fields joined by '*'; only the round trip is checked.
        String plain = "4111111111111111*12*30[5500000000000004*01*31";
        String encrypted = cryptor.encrypt(plain, "payment-cards:device");
        // The ciphertext must not show the digits and must stay on one line.
        assertFalse(encrypted, encrypted.contains("4111") || encrypted.contains("\n"));
        assertEquals(plain, cryptor.decrypt(encrypted, "payment-cards:device"));
        // A wrong password passes either by throwing IllegalStateException or by giving different
        // text.
        try {
            assertNotEquals(plain, cryptor.decrypt(encrypted, "payment-cards:other"));
        } catch (IllegalStateException refused) {
            // the usual answer: the padding of a wrong key does not check
        }
    }
}
