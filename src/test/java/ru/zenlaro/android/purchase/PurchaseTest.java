/*
 * These tests drive the app through a ticket purchase on a simulated device against a local
 * backend replacement, then check what follows a paid or a declined payment. openPurchase walks
 * from the home screen to a seance's purchase page. find, url, widget and movie read the view
 * tree, the web views' last loaded URLs and the ticket page's HTML. Each test installs a payment
 * gateway on the backend replacement or leaves it unset, submits CARD in the widget, then inspects
 * widgets, outgoing intents, preferences and scheduled alarms. device, backend, home and screen
 * are inherited from JobTest.
 */
package ru.zenlaro.android.purchase;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.crypting.CardStoreAsyncTask;
import ru.zenlaro.android.notification.NotifyService;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.purchase.PurchaseActivity;
import ru.zenlaro.android.ui.ticket.TicketInfoActivity;
import stubs.backend.Backend;
import stubs.backend.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends JobTest {
    /**
     * Card form values as name=value pairs for device.webSubmit. The tests share them and differ
     * only in the gateway they install.
     */
    static final String[] CARD = {"pan=4111111111111111", "month=12", "year=30", "cvc=123", "email=fan@example.ru"};

    /** From the cinema page a seance time is tapped; the purchase page the app asked for has loaded. */
    private void openPurchase() {
        home("Москва").drawer("Кинотеатры").tap("\"Запретить\"").tap("\"Киносфера Арбат\"").tap("\"Запретить\"");
        // tomorrow, whatever the hour, has times on sale; the first one is tapped
        device.tap("\"" + find(device.activity().getWindow().getDecorView(), "Завтра.*").getText() + "\"");
        // find matches the whole text, so the pattern must cover all of it: two digits, a colon,
        // two digits, a newline, then anything, since [\s\S] also matches newlines where . would
        // not. Text such as "19:30\n..." qualifies.
        find(device.activity().getWindow().getDecorView(), "\\d\\d:\\d\\d\\n[\\s\\S]*").performClick();
        device.settle().web();
        assertTrue(device.activity() instanceof PurchaseActivity);
    }

    /** The first enabled text view whose text matches. */
    private static TextView find(View view, String text) {
        // The search is depth-first with the node tested before its children, so the first match
        // in child order wins. The enabled check applies only to the text view itself, so the
        // children of a disabled group are still searched.
        if (view instanceof TextView && view.isEnabled() && ((TextView) view).getText().toString().matches(text)) {
            return (TextView) view;
        }
        // instanceof sits in the loop condition, so a plain view runs zero iterations and the cast
        // is reached only for groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // No match anywhere in this subtree.
        return null;
    }

    /**
     * The shadow records the last URL passed to loadUrl, javascript: URLs included; the card test
     * reads those at 148 and 151.
     */
    private static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The movie of a ticket, as its page on the backend replacement tells it. */
    private static String movie(String ticketPage) throws java.io.IOException {
        // Fetches the ticket page over HTTP and joins the text of all its h2 elements, so the
        // expected title comes from the backend and not from the test.
        return Jsoup.connect(ticketPage).get().select("h2").text();
    }

    private WebView widget(int id) {
        return (WebView) device.activity().findViewById(id);
    }

    @Test
    public void paidPurchaseShowsTicketAddsCalendarEventFavouriteAndReviewReminder() throws Exception {
        final List<PaymentGateway.Payment> payments = new ArrayList<>();
        // The lambda records each payment and returns List.add's result, which is true for an
        // ArrayList, like the constant true at 156.
        Backend.setPaymentGateway(payment -> payments.add(payment));
        openPurchase();
        // Read before submitting, while the widget still shows its initial form URL.
        String page = url(widget(R.id.purchase_widget));
        assertTrue(page, page.startsWith(Config.getWidgetURL() + "?email=&apikey=" + Config.getApiKeyClient()
                + "&partnerId=" + Config.getDeviceId() + "&orderId=&userToken=&seanceId="));

        device.webSubmit(CARD);

        // "seanceId=" has nine characters, so indexOf + 9 keeps the URL up to its '='. If the
        // gateway got seance 77, the page must end in "seanceId=77" with nothing after it.
        assertEquals(page, page.substring(0, page.indexOf("seanceId=") + 9) + payments.get(0).seanceId);
        assertTrue(url(widget(R.id.purchase_widget)).startsWith(backend.baseUrl() + "widget/close?status=success&order="));
        String ticketPage = url(widget(R.id.ticket_info_widget));
        // The ticket page is addressed by a lowercase hex token.
        assertTrue(ticketPage.matches(backend.baseUrl() + "ticket/[0-9a-f]+"));
        Intent calendar = device.externalIntents().get(0);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("«" + movie(ticketPage) + "»", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).matches("Номер билета: \\d{3} \\d{3} \\d{3} \\d{3}"));
        long end = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
        // Milliseconds to whole minutes by truncating division. A 19:00 to 21:10 event gives
        // 7,800,000 ms and so 130 minutes, inside the exclusive bounds 60 and 240.
        long minutes = (end - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)) / 60000;
        assertTrue(minutes > 60 && minutes < 240);
        Context context = RuntimeEnvironment.getApplication();
        // The purchase saves the cinema with id "1" among the favourites.
        assertTrue(PreferencesManager.getSavedFavoriteCinemasId(context).contains("1"));
        // the review reminder rings when the movie ends
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The reminder fires at the same instant as the calendar event's end.
        assertEquals(end, alarm.triggerAtTime);
        assertEquals(NotifyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        device.tap("\"Мои билеты\"");
        assertTrue(device.activity() instanceof HomeActivity);
        assertEquals(HomeActivity.Screen.Loyalties.mTag, device.activity().getIntent().getStringExtra("screen"));
    }

    @Test
    public void declinedPaymentLoadsTheFailurePageAndBackGoesToTheCabinet() throws Exception {
        // This test installs no gateway; the asserts expect the failure outcome.
        openPurchase();
        device.webSubmit(CARD);
        // An exact match: status=failure with no order parameter.
        assertEquals(backend.baseUrl() + "widget/close?status=failure", url(widget(R.id.purchase_widget)));
        assertFalse(screen(), screen().contains("Мои билеты"));
        // A declined payment sends no calendar insert or other external intent.
        assertTrue(device.externalIntents().isEmpty());

        device.back();
        assertEquals(HomeActivity.Screen.Loyalties.mTag, device.activity().getIntent().getStringExtra("screen"));
    }

    @Test
    public void paymentPageOffersTheStoredCardsAndFillsTheForm() throws Exception {
        CardInfo card = new CardInfo();
        card.setCardNumber("5500000000000004");
        card.setExpMonth("07");
        card.setExpYear("29");
        List<CardInfo> cards = new ArrayList<>();
        cards.add(card);
        // Stores the card list with a callback that ignores the result. openPurchase follows, and
        // the payment page is expected to list the stored card.
        new CardStoreAsyncTask() {
            @Override
            public void onResponseReceived(Object object) {
            }
        }.execute(RuntimeEnvironment.getApplication(), cards);
        openPurchase();

        // the widget leads to the payment site; the device hands its finished load to the app
        device.webOpen("https://securepayments.melrano.ru/payment/merchants/zenlaro4/payment_ru.html?mdOrder=1");
        // The tapped label joins the first four and last four digits of 5500000000000004 with its
        // month and year; waitMs(500) lets the list appear first.
        device.waitMs(500).tap("\"5500 **** **** 0004 07/29\"");
        // Filling the form loads javascript: URLs into the widget; the last one sets the month
        // "07", and cleaning at 151 leaves it empty.
        assertEquals("javascript:setExpirationMonth(\"07\")", url(widget(R.id.purchase_widget)));

        device.menu("menu_card_clean_item");
        assertEquals("javascript:setExpirationMonth(\"\")", url(widget(R.id.purchase_widget)));
    }

    @Test
    public void myTicketsListTheOrderAndOpenItsTicketPageAsTheOrderLinkDoes() throws Exception {
        Backend.setPaymentGateway(payment -> true);
        openPurchase();
        device.webSubmit(CARD);
        String ticketPage = url(widget(R.id.ticket_info_widget));
        device.back().drawer("Мои билеты");
        String list = screen();
        // The order appears once, with the movie named by its ticket page and the cinema.
        assertTrue(list, list.contains(movie(ticketPage)) && list.contains("Киносфера Арбат") && list.contains("1 билет"));
        assertTrue(list, list.contains(device.activity().getString(R.string.seance_starts_in)));
        assertTrue(device.refresh().screen().contains("1 билет"));
        // A 3D 4DX ticket names its format, not 2D.
        assertEquals("4DX 3D", new Gson().fromJson("{is3d: true, formats: [\"4dx\"]}", ScheduleInfoResponse.class)
                .scheduleType().getName());

        // Tapping the cinema line opens the ticket screen on the same page as after payment.
        device.tap("\"Кинотеатр «Киносфера Арбат»\"").web();
        assertTrue(device.activity() instanceof TicketInfoActivity);
        assertEquals(ticketPage, url(device.webView()));

        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("knhd://order/" + ticketPage.substring(ticketPage.lastIndexOf('/') + 1))));
        assertEquals(ticketPage, url(device.web().webView()));
    }
}
