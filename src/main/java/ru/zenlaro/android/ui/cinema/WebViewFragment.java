/*
 * Loads the URL passed in the fragment's arguments into a WebView and shows a progress bar in
 * place of the page until loading reaches 100. When the cache flag is set, the settings enable app
 * cache, DOM storage and JavaScript, and read from the network or only from the cache depending on
 * connectivity when the view is created. Back presses move through the page history before the
 * host handles them. The touch listener and chrome client reach the fragment through weak
 * references and do nothing once it is detached.
 */
package ru.zenlaro.android.ui.cinema;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.Utils;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.WebClient;

public class WebViewFragment extends BaseFragment {

    /**
     * Argument key for the URL loaded in onViewCreated.
     */
    public static final String WEB_VIEW_FRAGMENT_URL = "web_view_url";
    /**
     * Argument key for a boolean; when it is absent the cache settings are skipped entirely.
     */
    public static final String WEB_VIEW_CACHE = "web_view_cache";
    private static final SimpleLogger LOGGER = new SimpleLogger(WebViewFragment.class.getName());
    private WebView mWebView;
    private ProgressBar mProgressBar;

    public WebViewFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mProgressBar = null;
        // onDestroy expects onViewCreated to have run; the listeners are cleared first because
        // they point back at this fragment.
        mWebView.setOnTouchListener(null);
        mWebView.setWebChromeClient(null);
        mWebView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        // Focus lets the page receive keyboard input without an extra tap.
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new WebViewTouchListener(this));

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mWebView.setWebChromeClient(new WebChrome(this));

        final Bundle arguments = getArguments();
        // The fragment must be created with arguments; getBoolean returns false when the key is
        // missing.
        final boolean webViewCache = arguments.getBoolean(WEB_VIEW_CACHE);

        final WebSettings webSettings = mWebView.getSettings();
        if (webViewCache) {
            if (Utils.isNetworkAvailable(getActivity())) {
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAppCacheEnabled(true);
                // Cache limit of 8 * 1024 * 1024 = 8,388,608 bytes. onReachedMaxAppCacheSize may
                // raise it later.
                webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
                final String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
                webSettings.setAppCachePath(appCachePath);
                webSettings.setAllowFileAccess(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // LOAD_DEFAULT uses cached content as HTTP headers allow and otherwise goes to the
                // network.
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                // Offline: serve content only from the cache
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
                final String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
                webSettings.setAppCachePath(appCachePath);
                webSettings.setAllowFileAccess(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
        }
        final WebClient webViewClient = new WebClient(getActivity());
        mWebView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content modes exist only from Lollipop on. Compatibility mode lets a secure
            // page load some insecure subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The URL is read without a null check; a missing argument passes null to loadUrl.
        mWebView.loadUrl(arguments.getString(WEB_VIEW_FRAGMENT_URL));
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the host the press was consumed inside the page history; false lets
        // it navigate away.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private static class WebViewTouchListener implements View.OnTouchListener {
        private WeakReference<WebViewFragment> mWeekThis;
        /**
         * Tracks whether an ACTION_DOWN was seen, so that an ACTION_UP alone does not count as a
         * click.
         */
        private boolean mDownTouch = false;

        WebViewTouchListener(final WebViewFragment webViewFragment) {
            mWeekThis = new WeakReference<>(webViewFragment);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            WebViewFragment thiz = mWeekThis.get();
            if (thiz != null && thiz.isAdded()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The WebView may have lost focus to another view; taking it back on touch
                        // keeps text input going to the page.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        mDownTouch = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mDownTouch) {
                            mDownTouch = false;
                            v.performClick();
                        }
                        break;
                }
            }
            // Always false, so the WebView still handles every touch itself for scrolling and
            // links.
            return false;
        }
    }

    private static class WebChrome extends WebChromeClient {

        private WeakReference<WebViewFragment> mWeekThis;

        WebChrome(final WebViewFragment webViewFragment) {
            mWeekThis = new WeakReference<>(webViewFragment);
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            WebViewFragment thiz = mWeekThis.get();
            if (thiz != null && thiz.isAdded()) {
                final int progressBarVisibility = thiz.mProgressBar.getVisibility();
                // Example: progress 40 with the bar hidden hides the page and shows the bar; later
                // values below 100 change nothing, because the bar is already visible.
                if (newProgress < 100 && (progressBarVisibility == View.GONE ||
                        progressBarVisibility == View.INVISIBLE)) {
                    view.setVisibility(View.GONE);
                    thiz.mProgressBar.setVisibility(View.VISIBLE);
                }

                final int webViewVisibility = view.getVisibility();
                // At 100 with the page hidden, the two are swapped back. The visibility checks
                // make each swap happen once per load, not on every progress tick.
                if (newProgress == 100 && (webViewVisibility == View.GONE ||
                        webViewVisibility == View.INVISIBLE)) {
                    thiz.mProgressBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            WebViewFragment thiz = mWeekThis.get();
            if (thiz != null && thiz.isAdded()) {
                LOGGER.d(consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" +
                        consoleMessage.lineNumber());
                // True marks the message as handled, so the WebView does not log it again.
                return true;
            }
           // Once the fragment is gone, false leaves the message to the WebView's default
           // handling.
           return false;
        }

        @Override
        public void onReachedMaxAppCacheSize(final long requiredStorage, final long quota,
                                             final WebStorage.QuotaUpdater quotaUpdater) {
            WebViewFragment thiz = mWeekThis.get();
            if (thiz != null && thiz.isAdded()) {
                // The quota becomes twice what is needed, for example 10,485,760 bytes for a
                // 5,242,880-byte request, so the next growth does not hit the limit straight away.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }
        }
    }
}
