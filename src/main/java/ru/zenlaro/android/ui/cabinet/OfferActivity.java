/*
 * Shows the offer page in a web view fragment, with the page address taken from a string resource.
 * It sets up a toolbar with an up arrow and a title. Both the up arrow and the back key let the
 * fragment handle the press before the activity does.
 */
package ru.zenlaro.android.ui.cabinet;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.activities.BaseActivity;
import ru.zenlaro.android.ui.cinema.WebViewFragment;

public class OfferActivity extends BaseActivity {
    private static final String OFFER_FRAGMENT_TAG = "offer_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the existing one.
        if (null == savedInstanceState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            WebViewFragment webViewFragment = new WebViewFragment();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.offer_fragment, webViewFragment, OFFER_FRAGMENT_TAG);

            Bundle bundle = new Bundle();
            // The URL comes from resources, so it can vary per locale or build configuration.
            bundle.putString("web_view_url", getString(R.string.cabinet_fragment_help_offer_address));
            webViewFragment.setArguments(bundle);

            ft.commit();
        }

        // Set up before the action bar is read below, so the title and up arrow apply to this
        // screen's bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setToolbar(this, toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The action bar may be null, in which case the title and up arrow are skipped.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help_offer);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag(OFFER_FRAGMENT_TAG);

        boolean handled = (null != webViewFragment) && webViewFragment.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * The up arrow is routed through onBackPressed, so the fragment handles it first, exactly like
     * the hardware back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
