/*
 * Hosts a WebViewFragment that loads the add_cinema_adress string as its URL, under a toolbar with
 * an up button; back presses go to the fragment first and close the activity only when the
 * fragment does not handle them.
 */
package ru.zenlaro.android.ui.cinema;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class AddCinemaActivity extends BaseActivity {

    private static final String ADD_CINEMA_FRAGMENT_TAG = "add_cinema_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cinema);

        final FragmentManager fm = getSupportFragmentManager();
        // Only on first creation; after recreation the fragment manager restores the fragment
        // under the same tag, together with its arguments.
        if(savedInstanceState == null) {
            final WebViewFragment webViewFragment = new WebViewFragment();

            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.add_cinema_fragment, webViewFragment, ADD_CINEMA_FRAGMENT_TAG);

            Bundle bundle = new Bundle();
            // The fragment takes its URL from the "web_view_url" argument; the bundle is set
            // before commit, so it is there when the fragment starts.
            bundle.putString("web_view_url", getString(R.string.add_cinema_adress));
            webViewFragment.setArguments(bundle);

            ft.commit();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setToolbar(this, toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.add_cinema_activity_title);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem getMenuItem) {

        switch (getMenuItem.getItemId()) {
            // Up acts like back, so the fragment gets its chance to handle it too; returning true
            // marks the item as handled.
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(getMenuItem);
    }

    @Override
    public void onBackPressed() {
        final WebViewFragment webViewFragment = (WebViewFragment)
                getSupportFragmentManager().findFragmentByTag(ADD_CINEMA_FRAGMENT_TAG);
        // If no fragment is found by the tag, or its onBackPressed returns false, the default back
        // behavior runs.
        if(webViewFragment == null || !webViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
