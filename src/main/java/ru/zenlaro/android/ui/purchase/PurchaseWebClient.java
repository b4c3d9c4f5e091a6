/*
 * Acts as the WebView client for the card payment flow and fetches most requests itself with
 * HttpURLConnection. This lets it attach shared cookies, post the card data typed into the page,
 * send the ACS redirect, and resend the ACS form the page submitted. Page scripts feed card fields
 * and form submissions in through the PurchaseWebInterface bridge, which fills mCardData, mAction
 * and mQueryString; handleRequestViaUrlConnection reads them on later requests. When a known
 * payment page finishes loading, saved cards are restored in the background and offered in a
 * picker that fills the page fields. Subclasses decide what happens on the success and failure
 * URLs and how the menu reacts.
 */
package ru.zenlaro.android.ui.purchase;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;

import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.zenlaro.android.App;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.crypting.CardRestoreAsyncTask;
import ru.zenlaro.android.crypting.CardStoreAsyncTask;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.ui.UberDiscountView;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.dialogs.ModalDialog;
import ru.melrano.securepayments.AccessControlServer;
import ru.melrano.securepayments.NetworkUtils;
import ru.melrano.securepayments.PaymentAction;

public abstract class PurchaseWebClient extends WebViewClient {
    private static final SimpleLogger LOGGER = new SimpleLogger(PurchaseWebClient.class.getName());

    private static final String SBERBANK_SCRIPT_FILENAME = "scripts/sberbank.min.js";
    private static final String FORM_SERIALIZE_SCRIPT_FILENAME = "scripts/serialize-0.2.min.js";
    private static final String CATCH_SUBMIT_SCRIPT_FILENAME = "scripts/catch_submit.min.js";

    private static final String LOCATION_HEADER = "Location";
    private static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * One cookie store shared by every instance and every manual request; cookies from Set-Cookie
     * headers are added here and sent back on later requests.
     */
    private static CookieManager sCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    static {
        // The default handler and the redirect switch are process-wide. With redirects off, 301,
        // 302 and 303 responses come back to handleRequestViaUrlConnection, which can then record
        // the Location header itself.
        CookieHandler.setDefault(sCookieManager);
        HttpURLConnection.setFollowRedirects(false);
    }

    /**
     * Set in onPageStarted; in the redirect branch it decides whether a Location header belongs to
     * the page now loading.
     */
    private String mCurrentUrl;
    /**
     * Becomes true once the ACS redirect request is sent and false when a known payment page
     * finishes loading. While true, HTML responses get the submit scripts, and a request matching
     * the last submitted action gets the form data.
     */
    private boolean mIsACSPage;
    private ModalDialog mConfirmDialog;
    private Context mContext;
    private WebView mWebView;
    private Tracker mTracker;
    /**
     * Together with mRedirect, separates a real page finish from the finish of a page that a new
     * load replaced; see onPageFinished.
     */
    private boolean mLoadingFinished = true;
    private boolean mRedirect = false;
    private UberDiscountView mUberDiscountView;
    /**
     * Filled field by field from page script through the bridge, posted with the processform
     * request, and copied without CVC when a card is bound.
     */
    private final PaymentAction.CardData mCardData = new PaymentAction.CardData();
    /**
     * Last form action and serialized fields reported by the page; used once for the ACS code
     * verification request, then reset to empty.
     */
    private String mAction;
    private String mQueryString;
    /**
     * Order id from the latest URL that has an mdOrder parameter; kept for later requests that
     * lack one.
     */
    private String mMdOrder;
    private String mRedirectUrl;
    /**
     * Parsed from the processform JSON response; until then isACSUrl matches nothing.
     */
    private AccessControlServer.DataModel mAcsData;
    private AlertDialog mCardDialog;
    /**
     * Null until the restore task returns; the picker dialog and its adapter read it directly.
     */
    private List<CardInfo> mCardInfoList;
    private FillPaymentFormAsyncTask mFillPaymentFormAsyncTask;
    private CardStoreAsyncTask mEncryptor;

    PurchaseWebClient(UberDiscountView uberDiscountView, WebView webView, Tracker tracker) {
        mContext = uberDiscountView.getContext();
        mWebView = webView;
        mTracker = tracker;
        mIsACSPage = false;
        mAction = "";
        mQueryString = "";
        mConfirmDialog = new BindCardModalDialog(mContext, this);
        mUberDiscountView = uberDiscountView;
    }

    public void onPANChanged(String pan) {
        mCardData.pan = pan;
    }

    public void onMonthChanged(String month) {
        mCardData.month = month;
    }

    public void onYearChanged(String year) {
        mCardData.year = year;
    }

    public void onCVCChanged(String cvc) {
        mCardData.cvc = cvc;
    }

    public void onSubmitForm(String action, String queryString) {
        mAction = action;
        mQueryString = queryString;
    }

    /**
     * Only logs. The default implementation of this overload calls the String overload below, so
     * manual loading still applies on newer API levels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        LOGGER.d("shouldInterceptRequest, url: " + request.getUrl() + ", method: " + request.getMethod());
        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
        LOGGER.d("shouldInterceptRequest, url: " + urlString);

        WebResourceResponse response;

        // Returning the super result, which is null by default, lets the WebView load the URL
        // itself. Any failure during manual loading falls back to that too, so a broken manual
        // fetch still shows the page.
        if (NetworkUtils.urlShouldBeHandledByWebView(urlString)) {
            response = super.shouldInterceptRequest(webView, urlString);
        } else {
            try {
                response = handleRequestViaUrlConnection(urlString);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.i("Exception: " + e.getMessage());

                response = super.shouldInterceptRequest(webView, urlString);
            }
        }

        return response;
    }

    private boolean isACSUrl(URL url) {
        boolean result = false;

        if (mAcsData != null && mAcsData.acsUrl != null) {
            try {
                URL acsUrl = new URL(mAcsData.acsUrl);
                String acsHost = acsUrl.getHost();
                if (acsHost == null) {
                    acsHost = "";
                }
                String acsPath = acsUrl.getPath();
                if (acsPath == null) {
                    acsPath = "";
                }
                String acsQury = acsUrl.getQuery();
                if (acsQury == null) {
                    acsQury = "";
                }
                String host = url.getHost();
                if (host == null) {
                    host = "";
                }
                String path = url.getPath();
                if (path == null) {
                    path = "";
                }
                String query = url.getQuery();
                if (query == null) {
                    query = "";
                }

                if (host.equals(acsHost) && path.equals(acsPath) && query.contains(acsQury)) {
                    result = true;
                }
            } catch (MalformedURLException | NullPointerException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    // Loads the request itself so that cookies, payment data and ACS pages can be handled
    private WebResourceResponse handleRequestViaUrlConnection(String urlString) throws IOException {
        Uri uri = Uri.parse(urlString);
        String mdOrder = uri.getQueryParameter("mdOrder");

        // A request without mdOrder keeps the id from an earlier one.
        if (mdOrder != null) {
            mMdOrder = mdOrder;
        }

        URL url;

        // The session status request gets the stored order id appended as an MDORDER query
        // parameter.
        if (urlString.contains("https://securepayments.melrano.ru/payment/rest/getSessionStatus.do")) {
            ContentValues params = new ContentValues();
            params.put("MDORDER", mMdOrder);
            url = new URL(urlString + "?" + NetworkUtils.getQuery(params));
        } else {
            url = new URL(urlString);
        }

        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        NetworkUtils.enableTLSv12(httpUrlConnection);

        // Every stored cookie is joined with ";" into one header, whatever its domain or path.
        if (sCookieManager.getCookieStore().getCookies().size() > 0) {
            httpUrlConnection.setRequestProperty("Cookie",
                    TextUtils.join(";", sCookieManager.getCookieStore().getCookies()));
        }

        // At most one setup applies, checked in this order. Processform posts the card data. The
        // ACS URL gets the redirect request with PaReq and TermUrl and enters ACS mode. In ACS
        // mode, a request whose path appears in the captured action gets the captured form data,
        // and that capture is then cleared so it is sent only once.
        if (urlString.contains("https://securepayments.melrano.ru/payment/rest/processform.do")) {
            PaymentAction.initRequest(httpUrlConnection, mMdOrder, mCardData);
        } else if (isACSUrl(url)) {
            AccessControlServer.initRedirectRequest(httpUrlConnection, mMdOrder, mAcsData.paReq, mAcsData.termUrl);
            mIsACSPage = true;
        } else if (mIsACSPage && mAction.contains(url.getPath())) {
            AccessControlServer.initCodeVerificationRequest(httpUrlConnection, mQueryString);

            mAction = "";
            mQueryString = "";
        }

        // The request setup above must finish before connect.
        httpUrlConnection.connect();

        Map<String, List<String>> responseHeaders = httpUrlConnection.getHeaderFields();

        LOGGER.d("Response headers:");
        for (Map.Entry<String,List<String>> hdr : responseHeaders.entrySet()) {
            LOGGER.d(hdr.getKey() + "=" + hdr.getValue());
        }

        List<String> cookies = responseHeaders.get(COOKIES_HEADER);
        if (cookies != null) {
            for (String cookie : cookies) {
                // Only the first cookie parsed from each header is kept, and it is stored with no
                // URI.
                sCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }

        String contentType = httpUrlConnection.getContentType();
        InputStream inputStream = NetworkUtils.getInputStream(httpUrlConnection);
        InputStream targetInputStream;
        WebResourceResponse response;
        int statusCode = httpUrlConnection.getResponseCode();

        // Redirect statuses reach this point only because automatic following is off.
        if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP &&
                statusCode != HttpURLConnection.HTTP_MOVED_PERM &&
                statusCode != HttpURLConnection.HTTP_SEE_OTHER) {
            LOGGER.d("statusCode: " + statusCode + ", redirect: false");

            // The whole body is read into memory and decoded as UTF-8 so it can be inspected,
            // logged and possibly rewritten.
            byte[] content = NetworkUtils.toByteArray(inputStream);
            String strContent = new String(content, "UTF-8");

            // In ACS mode, HTML gets the form-serialize and submit-catching scripts added to its
            // head and submit handling registered on its forms for this path. The document is then
            // written back out as UTF-8 bytes.
            if (NetworkUtils.isHTML(contentType, strContent) && mIsACSPage) {
                Document doc = Jsoup.parse(strContent);

                NetworkUtils.appendScriptToHead(mContext, doc, FORM_SERIALIZE_SCRIPT_FILENAME);
                NetworkUtils.appendScriptToHead(mContext, doc, CATCH_SUBMIT_SCRIPT_FILENAME);

                NetworkUtils.registerSubmitForAllForms(url.getPath(), doc);

                String htmlAsString = doc.toString();
                Charset charset = Charset.forName("UTF-8");
                byte[] bytes = htmlAsString.getBytes(charset);

                targetInputStream = new ByteArrayInputStream(bytes);
            } else {
                targetInputStream = new ByteArrayInputStream(content);
            }

            LOGGER.d(strContent);

            // The processform response carries the ACS data that isACSUrl and the redirect request
            // depend on.
            if (urlString.contains("https://securepayments.melrano.ru/payment/rest/processform.do")) {
                mAcsData = AccessControlServer.dataFromJson(strContent);
            }

            String encoding = "UTF-8";
            // The MIME type comes from the URL through NetworkUtils, not from the Content-Type
            // header, and the encoding is always reported as UTF-8.
            String mimeType = NetworkUtils.getMimeType(urlString);
            response = new WebResourceResponse(mimeType, encoding, targetInputStream);
        } else {
            LOGGER.d("statusCode: " + statusCode + ", redirect: true");

            // The Location is kept only when the redirecting path is part of the URL now loading,
            // so redirects of sub-resources do not move the page. onPageFinished loads it later.
            if (mCurrentUrl.contains(url.getPath())) {
                String redirectUrl = httpUrlConnection.getHeaderField(LOCATION_HEADER);

                mRedirectUrl = redirectUrl;
            }

            targetInputStream = inputStream;
            String encoding = "UTF-8";
            String mimeType = NetworkUtils.getMimeType(urlString);
            response = new WebResourceResponse(mimeType, encoding, targetInputStream);
        }

        return response;
    }

    /**
     * Returns true in every branch, so the WebView never navigates by itself. Mail and phone links
     * open other apps and reload the page. The success and failure URLs go to requestOrders and
     * are never loaded. Anything else is loaded with NetworkUtils' extra headers.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        LOGGER.d("shouldOverrideUrlLoading url :" + url);

        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = NetworkUtils.newEmailIntent(mContext, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            mContext.startActivity(intent);
            webView.reload();
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mContext.startActivity(intent);
            webView.reload();
        } else if (url.contains(Config.getPurchaseDateSuccess())) {
            requestOrders(url);
        } else if (url.contains(Config.getPurchaseUrlFailure())) {
            requestOrders(url);
        } else {
            // A new load that starts before the previous one finished is marked as a redirect, so
            // the coming finish of the old page is ignored.
            if (!mLoadingFinished) {
                mRedirect = true;
            }

            mLoadingFinished = false;

            webView.loadUrl(url, NetworkUtils.getRequestHeader());
            LOGGER.d("shouldOverrideUrlLoading, url: " + url);

            if (mUberDiscountView.getVisibility() == View.VISIBLE) {
                mUberDiscountView.setVisibility(View.GONE);
            }
        }

        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOGGER.d("onReceivedError, errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        LOGGER.d("onReceivedError, errorCode: " + error.getErrorCode() + ", description: " + error.getDescription() + ", failingUrl: " + request.getUrl());
        super.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        LOGGER.d("onReceivedHttpAuthRequest host :" + host);
        // Every auth challenge gets the same configured login, whatever the host or realm.
        handler.proceed(Config.getDevServerLogin(), Config.getDevServerPassword());
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        LOGGER.d("onPageFinished url :" + url);

        super.onPageFinished(webView, url);

        // On either known payment page, the page script is injected, saved cards are requested,
        // and ACS mode ends.
        if (url.contains("https://securepayments.melrano.ru/payment/merchants/zenlaro4/payment_ru.html")
                || url.contains("https://securepayments.melrano.ru/payment/merchants/zenlaro2/payment_ru.html")) {
            NetworkUtils.injectScriptFile(mContext, mWebView, SBERBANK_SCRIPT_FILENAME);

            fillPaymentForm();

            mIsACSPage = false;
        }

        // Trace: a load sets mLoadingFinished false, and a second load before it finishes sets
        // mRedirect. The first finish only clears mRedirect. The second finish sees no redirect,
        // marks loading done and loads any stored Location once.
        if (!mRedirect) {
            mLoadingFinished = true;
        }

        if (mLoadingFinished && !mRedirect) {
            LOGGER.d("Finished Loading!!! url: " + url);

            if (mRedirectUrl != null) {
                LOGGER.d("Redirect, url: " + mRedirectUrl);
                mWebView.loadUrl(mRedirectUrl);
                mRedirectUrl = null;
            }
        } else {
            mRedirect = false;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        LOGGER.d("onPageStarted, url: " + url);
        super.onPageStarted(webView, url, favicon);

        // The menu stays disabled from each page start until saved cards come back.
        updateMenu(false);

        mLoadingFinished = false;

        mCurrentUrl = url;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LOGGER.d("onReceivedSslError, error: " + error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    private void fillPaymentForm() {
        // A restore starts only if none is running, so repeated page finishes do not run restores
        // in parallel.
        if (mFillPaymentFormAsyncTask == null || mFillPaymentFormAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            mFillPaymentFormAsyncTask = new FillPaymentFormAsyncTask(this);
            mFillPaymentFormAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
        }
    }

    public abstract void requestOrders(String url);
    public abstract void updateMenu(boolean isEnabled);

    /**
     * The card number and expiry captured from the page are stored in the background, unless a
     * store is still running. The analytics events are sent either way.
     */
    private void handleBindCardAcceptAction() {
        CardInfo cardInfo = new CardInfo();
        cardInfo.setCardNumber(mCardData.pan);
        cardInfo.setExpMonth(mCardData.month);
        cardInfo.setExpYear(mCardData.year);

        if (mEncryptor == null || mEncryptor.getStatus() == AsyncTask.Status.FINISHED) {
            mEncryptor = new EncryptorCardStoreAsyncTask();
            mEncryptor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext, cardInfo);
        }

        GoogleAnalyticsUtils.sendGABindCardConfirmationEvent(mContext, mTracker);
        GoogleAnalyticsUtils.sendAppsFlyerBindCardConfirmationEvent(App.getAppContext());
    }

    private void handleBindCardDeclineAction() {
        GoogleAnalyticsUtils.sendGABindCardDeclineEvent(mContext, mTracker);
        GoogleAnalyticsUtils.sendAppsFlyerBindCardDeclineEvent(App.getAppContext());
    }

    void showDialog() {
        // Lists mCardInfoList with nothing preselected (-1); picking a row fills the page, and the
        // negative button only dismisses.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mContext, R.style.AlertDialog)
                        .setTitle(R.string.card_pick_dialog_title)
                        .setSingleChoiceItems(new MyDialogAdapter(), -1,
                                new OnCardPickDialogClickListener(this))
                        .setNegativeButton(R.string.dialog_btn_negative,
                                new OnNegativeButtonClickListener());

        mCardDialog = builder.create();
        mCardDialog.setCanceledOnTouchOutside(true);

        @ColorInt int colorPrimary = ContextCompat.getColor(mContext, R.color.primary);

        mCardDialog.show();
        // The button exists only after show(), so its color is set afterwards.
        mCardDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorPrimary);
    }

    void cleanFields() {
        // Calls page functions through javascript: URLs with empty strings, clearing any earlier
        // card before a new one is filled.
        mWebView.loadUrl("javascript:setCardNumber(\"" + "" + "\")");
        mWebView.loadUrl("javascript:setExpirationYear(\"" + "" + "\")");
        mWebView.loadUrl("javascript:setExpirationMonth(\"" + "" + "\")");
    }

    private void setCardInfo(CardInfo card) {
        mWebView.loadUrl("javascript:setCardNumber(\"" + card.getCardNumber() + "\")");

        String expYear = card.getExpYear();

        // Two-digit years are widened, so "25" becomes "2025"; other lengths pass through
        // unchanged.
        if (expYear.length() == 2) {
            expYear = "20" + expYear;
        }

        mWebView.loadUrl("javascript:setExpirationYear(\"" + expYear + "\")");

        mWebView.loadUrl("javascript:setExpirationMonth(\"" + card.getExpMonth() + "\")");
    }

    /**
     * Holds the client weakly so the dialog does not keep it alive; the positive and negative
     * buttons map to bind accept and bind decline.
     */
    private static final class BindCardModalDialog extends ModalDialog {
        private WeakReference<PurchaseWebClient> mWeakThis;

        private BindCardModalDialog(Context context, PurchaseWebClient thiz) {
            this(context, thiz, context.getString(R.string.dialog_payment_card_title),
                    context.getString(R.string.dialog_payment_card_message),
                    context.getString(R.string.dialog_payment_card_bind_card_confirmation),
                    context.getString(R.string.dialog_payment_card_bind_card_decline));
         }

        private BindCardModalDialog(Context context, PurchaseWebClient thiz, String title, String message, String buttonPositiveTitle, String buttonNegativeTitle) {
            super(context, title, message, buttonPositiveTitle, buttonNegativeTitle);
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        protected void onPositiveButtonClick() {
            PurchaseWebClient thiz = mWeakThis.get();

            if (thiz != null) {
                thiz.handleBindCardAcceptAction();
            }
        }

        @Override
        protected void onNegativeButtonClick() {
            PurchaseWebClient thiz = mWeakThis.get();

            if (thiz != null) {
                thiz.handleBindCardDeclineAction();
            }
        }
    }

    /**
     * Reads mCardInfoList live and ignores observers, so later list changes are not pushed to the
     * dialog. Every item id is 0.
     */
    private class MyDialogAdapter implements ListAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public int getCount() {
            return mCardInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return mCardInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cards_dialog_layout, null);
            }

            AppCompatImageView cardImageView = (AppCompatImageView) convertView.findViewById(R.id.cardIconImageView);
            AppCompatTextView cardNumberTextView = (AppCompatTextView) convertView.findViewById(R.id.cardNumberTextView);
            CardInfo cardInfo = (CardInfo) getItem(i);
            String cardNumber = cardInfo.getCardNumber();
            // Keeps the first four digits and everything from index 12 on, so "4111111111111111"
            // shows as "4111 **** **** 1111". The number needs at least 12 characters.
            String cardNumberMasked = cardNumber.substring(0, 4) + " **** **** " + cardNumber.substring(12);
            String cardValidMonth = cardInfo.getExpMonth();
            String cardValidYear = cardInfo.getExpYear();
            String cardVisualRepresentation = cardNumberMasked + " " + cardValidMonth + "/" + cardValidYear;

            cardNumberTextView.setText(cardVisualRepresentation);

            Drawable cardIcon = UiUtil.getCardIcon(mContext, cardNumber);
            cardImageView.setImageDrawable(cardIcon);

            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // All rows use the single view type 0
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // A null list reports not empty.
            return mCardInfoList != null && mCardInfoList.size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    }

    private static class OnCardPickDialogClickListener implements DialogInterface.OnClickListener {
        private WeakReference<PurchaseWebClient> mWeakThis;

        OnCardPickDialogClickListener(PurchaseWebClient thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            PurchaseWebClient thiz = mWeakThis.get();

            // The position i indexes mCardInfoList; fields are cleared before the picked card is
            // filled in.
            if (thiz != null && thiz.mContext != null) {
                thiz.cleanFields();
                thiz.setCardInfo(thiz.mCardInfoList.get(i));
                dialogInterface.dismiss();
            }
        }
    }

    private static class OnNegativeButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    private static class FillPaymentFormAsyncTask extends CardRestoreAsyncTask {
        private final WeakReference<PurchaseWebClient> mWeakThis;

        FillPaymentFormAsyncTask(PurchaseWebClient thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onResponseReceived(Object object) {
            PurchaseWebClient thiz = mWeakThis.get();

            if (thiz != null && thiz.mContext != null) {
                // A null result leaves the menu disabled and shows no dialog; a dialog already
                // showing is not opened twice.
                thiz.mCardInfoList = (List<CardInfo>) object;

                if (thiz.mCardInfoList != null ) {
                    thiz.updateMenu(true);
                    if (thiz.mCardDialog == null || !thiz.mCardDialog.isShowing()) {
                        thiz.showDialog();
                    }
                }
            }
        }
    }

    private static class EncryptorCardStoreAsyncTask extends CardStoreAsyncTask {
        @Override
        public void onResponseReceived(Object object) {
        }
    }
}
