/*
 * Hosts a web view fragment that loads the URL given in the launching intent under
 * INTENT_TARGET_URL. On first creation it adds the fragment under a fixed tag with that URL as its
 * "web_view_url" argument. After recreation the fragment manager restores the fragment instead.
 * The back key goes to the fragment first and falls through to the default behaviour when the
 * fragment is absent or does not consume it.
 */
package ru.zenlaro.android.ui.banner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.activities.BaseActivity;
import ru.zenlaro.android.ui.cinema.WebViewFragment;

public class BannerTargetActivity extends BaseActivity {
    /**
     * The same tag is used both to add the fragment and to find it again in onBackPressed, so the
     * two must stay equal.
     */
    private static final String BANNER_TARGET_FRAGMENT_TAG = "banner_target_fragment";

    /**
     * Extra key under which callers pass the page to open; if it is absent, the fragment receives
     * a null URL.
     */
    public static final String INTENT_TARGET_URL = "target_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_banner_target);

        FragmentManager fm = getSupportFragmentManager();

        // Only on first creation; after recreation the restored fragment already exists, and
        // adding another would stack a second copy.
        if (null == savedInstanceState) {
            WebViewFragment webViewFragment = new WebViewFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.banner_target_fragment, webViewFragment, BANNER_TARGET_FRAGMENT_TAG);

            Intent intent = getIntent();
            String targetUrl = intent.getStringExtra(INTENT_TARGET_URL);
            Bundle bundle = new Bundle();
            bundle.putString("web_view_url", targetUrl);

            // Arguments are attached before commit so the fragment has the URL when it is created.
            webViewFragment.setArguments(bundle);
            ft.commit();
        }

        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle(R.string.cabinet_fragment_banner_target);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag(BANNER_TARGET_FRAGMENT_TAG);

        // The fragment is asked only when found; true means it consumed the press.
        boolean handled = (null != webViewFragment) && webViewFragment.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

}
