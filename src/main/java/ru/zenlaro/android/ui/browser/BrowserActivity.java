/*
 * Opens a URL taken from the launching intent's URI in a cached web view fragment.
 * BrowserActivityUriSchemes validates the intent, and invalid data finishes the activity before
 * any layout is set. Back presses are offered to the fragment first.
 */
package ru.zenlaro.android.ui.browser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.ui.activities.BaseActivity;
import ru.zenlaro.android.ui.cinema.WebViewFragment;

public class BrowserActivity extends BaseActivity {

    private static final String BROWSER_FRAGMENT_TAG = "browser_fragment";

    private SimpleLogger logger;

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    public BrowserActivity() {
        logger = new SimpleLogger(getClass().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BrowserActivityUriSchemes urischemes = new BrowserActivityUriSchemes(getIntent());
        // The return stops onCreate here, so a rejected intent never inflates the layout or adds a
        // fragment.
        if (urischemes.shouldFinishApplication()) {
            logger.e("URI: Incorrect data received!");
            finish();
            return;
        }

        setContentView(R.layout.activity_browser);

        // The fragment is added only when a URL was specified and only on first creation;
        // otherwise the layout stays empty or keeps the restored fragment.
        if (urischemes.isSpecified() && savedInstanceState == null) {
            showUrl(urischemes.getUrl());
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Looked up by the tag used in showUrl; it is null when no URL was ever shown.
        WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag(BROWSER_FRAGMENT_TAG);

        boolean handled = (null != webViewFragment) && webViewFragment.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    private void showUrl(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.browser_fragment, webViewFragment, BROWSER_FRAGMENT_TAG);

        Bundle bundle = new Bundle();
        bundle.putString("web_view_url", url);
        // This activity asks the fragment for caching, which the banner and offer screens do not
        // set.
        bundle.putBoolean("web_view_cache", true);

        webViewFragment.setArguments(bundle);

        ft.commit();
    }
}
