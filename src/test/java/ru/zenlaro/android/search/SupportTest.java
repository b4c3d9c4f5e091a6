/*
 * These tests open the drawer's support screen and check its rows. The phone row sends a dial
 * intent with the number shown, the e-mail row sends a mailto intent, and the terms row opens
 * OfferActivity on the backend's offer page.
 */
package ru.zenlaro.android.search;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.ui.cabinet.OfferActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The support screen of the drawer: call, e-mail and the terms page. */
public class SupportTest extends JobTest {

    @Test
    public void supportRowsCallWriteAndOpenTheTerms() {
        // The week's full-screen banner keeps the drawer closed until it is closed.
        home("Москва").drawer("Поддержка");
        assertTrue(screen(), screen().contains("+7 800 000-00-00"));

        // Both rows are tapped first; the intents are then read in the order they were sent, dial
        // before mail.
        device.tap("phone_number_container").tap("email_title");
        Intent dial = device.externalIntents().get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 800 000-00-00", dial.getDataString());
        Intent mail = device.externalIntents().get(1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is the scheme-specific part of the mailto URI.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@zenlaro.example", mail.getData().getSchemeSpecificPart());

        device.tap("purchase_terms");
        assertTrue(device.activity() instanceof OfferActivity);
        assertTrue(screen(), screen().contains("Оферта"));
        // The terms page is loaded from the backend replacement's base URL.
        assertEquals(backend.baseUrl() + "offer", shadowOf((WebView) device.find("web_view")).getLastLoadedUrl());
    }
}
