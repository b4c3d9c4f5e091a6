/*
 * These tests check the 3-D Secure helpers PaymentAction and NetworkUtils without any network.
 * They cover how the card form is posted, which URLs the app takes over rather than leaving to the
 * WebView, how HTML is recognised, and how a bank page is rewritten. The first test hands
 * initRequest a connection whose body goes into a byte buffer. The others call NetworkUtils on
 * URLs, strings and a parsed Jsoup document.
 */
package ru.zenlaro.android.purchase;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import ru.melrano.securepayments.NetworkUtils;
import ru.melrano.securepayments.PaymentAction;
import ru.zenlaro.android.restapi.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The parts of the 3-D Secure path of the payment page that work without the payment site. */
@RunWith(RobolectricTestRunner.class)
public class SecurePaymentsTest {
    private static final String SITE = "https://securepayments.melrano.ru/payment/";

    @Test
    public void paymentFormIsPostedUrlEncodedWithTheFourDigitYear() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getOutputStream returns the buffer, and connect and disconnect do nothing, so
        // initRequest writes the form into memory and no socket is opened. usingProxy is abstract
        // and has to be given.
        HttpURLConnection connection = new HttpURLConnection(new URL(SITE + "rest/processform.do")) {
            @Override
            public OutputStream getOutputStream() {
                return body;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
        PaymentAction.CardData card = new PaymentAction.CardData();
        card.pan = "4111 1111";
        card.month = "7";
        card.year = "29";
        card.cvc = "123";
        // The order id holds '&' and '=' to show that values are URL-encoded.
        PaymentAction.initRequest(connection, "a&b=c", card);

        assertEquals("POST", connection.getRequestMethod());
        assertEquals("application/x-www-form-urlencoded", connection.getRequestProperty("Content-Type"));
        // Comparing sets of the '&'-split pairs frees the field order. "a&b=c" becomes a%26b%3Dc,
        // '$' in a name becomes %24, the space in the pan becomes '+', and the year "29" is sent
        // as YYYY=2029.
        assertEquals(new HashSet<>(Arrays.asList("MDORDER=a%26b%3Dc", "%24PAN=4111+1111", "MM=7", "YYYY=2029",
                "TEXT=Zenlaro+MovieTicket", "%24CVC=123")), new HashSet<>(Arrays.asList(body.toString("UTF-8").split("&"))));
    }

    @Test
    public void paymentSitePagesAreTakenOverAndRecognised() {
        // false means the app takes over the payment page and the bank page. true, for the site's
        // script and the widget URL, leaves them to the WebView.
        assertFalse(NetworkUtils.urlShouldBeHandledByWebView(SITE + "merchants/zenlaro4/payment_ru.html?mdOrder=1"));
        assertFalse(NetworkUtils.urlShouldBeHandledByWebView("https://acs.bank.example/auth?id=2"));
        assertTrue(NetworkUtils.urlShouldBeHandledByWebView(SITE + "js/app.js"));
        assertTrue(NetworkUtils.urlShouldBeHandledByWebView(Config.getWidgetURL() + "pay"));

        // Both the form endpoint and the bank page count as text/html from the URL alone.
        assertEquals("text/html", NetworkUtils.getMimeType(SITE + "rest/processform.do"));
        assertEquals("text/html", NetworkUtils.getMimeType("https://acs.bank.example/auth?id=2"));
        // With a null type the body decides, even after leading whitespace. A text/html type with
        // a charset decides alone, even for an empty body. A JSON type is not HTML whatever the
        // body holds.
        assertTrue(NetworkUtils.isHTML(null, "\n <!DOCTYPE html><html></html>"));
        assertTrue(NetworkUtils.isHTML("text/html; charset=UTF-8", ""));
        assertFalse(NetworkUtils.isHTML("application/json", "{\"acsUrl\":\"https://acs\"}"));
    }

    @Test
    public void bankPageGetsTheScriptsAndEveryFormReportsItsSubmit() throws Exception {
        Document page = Jsoup.parse("<html><head></head><body><form method=post><input name=code></form>"
                + "<form action=\"https://acs.bank.example/next\" onsubmit=\"return check()\"></form></body></html>");
        // Scripts are appended in call order; the second is inlined, since data() returns its text
        // containing onSubmitForm.
        NetworkUtils.appendScriptToHead(RuntimeEnvironment.getApplication(), page, "scripts/serialize-0.2.min.js");
        NetworkUtils.appendScriptToHead(RuntimeEnvironment.getApplication(), page, "scripts/catch_submit.min.js");
        NetworkUtils.registerSubmitForAllForms("/acs/auth", page);

        assertEquals(2, page.head().select("script").size());
        assertTrue(page.head().select("script").get(1).data().contains("onSubmitForm"));
        Element own = page.select("form").get(0), next = page.select("form").get(1);
        // A form without an action gets the given one, and a form with its own keeps it.
        assertEquals("/acs/auth", own.attr("action"));
        assertEquals("https://acs.bank.example/next", next.attr("action"));
        // The added handler runs only when the PurchaseInterface bridge exists. A form's existing
        // onsubmit follows the closing brace, so its return value still decides.
        assertTrue(own.attr("onsubmit").startsWith("if (window.PurchaseInterface) { PurchaseInterface.onSubmitForm(this.action, "));
        assertTrue(next.attr("onsubmit").endsWith("} return check()"));
    }
}
