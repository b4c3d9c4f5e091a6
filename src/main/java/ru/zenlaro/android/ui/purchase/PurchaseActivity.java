/*
 * Hosts the purchase screen. onCreate validates an optional showtimes URI from the intent and
 * closes the activity on bad data; with valid data it writes the cinema, the movie and a rolling
 * date into the intent extras before it adds PurchaseFragment under a fixed tag. Up and Back both
 * look up that fragment by tag, and when it reports a close URL the activity opens the cabinet
 * with refreshed orders and finishes. The toolbar cabinet item stays hidden until
 * showCabinetButton makes it visible.
 */
package ru.zenlaro.android.ui.purchase;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Locale;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class PurchaseActivity extends BaseActivity {
    /**
     * onCreate, onOptionsItemSelected and onBackPressed all use this tag to reach the same
     * fragment instance.
     */
    private static final String PURCHASE_FRAGMENT_TAG = "purchase_fragment";

    /**
     * Set in onCreateOptionsMenu; null before the menu is created.
     */
    private MenuItem purchaseMenuItem;
    private SimpleLogger logger = new SimpleLogger(this.getClass().getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PurchaseActivityUriSchemes urischemes = new PurchaseActivityUriSchemes(getIntent());

        // Data that fails the scheme check ends the activity before any layout is set.
        if (urischemes.shouldFinishApplication()) {
            logger.e("URI: Incorrect data received!");
            finish();
        } else {
            // The ids and date are written into this activity's intent before the fragment is
            // added, so they are already there when the fragment is created.
            if (urischemes.isSpecified()) {
                Calendar seancesDate = Calendar.getInstance(new Locale("RU_ru"));
                seancesDate = Utils.getRollingDate(seancesDate);

                BundleManager.toBundleSeances(getIntent(), urischemes.getCinemaId(), urischemes.getMovieId(), seancesDate);
            }

            setContentView(R.layout.activity_purchase);

            FragmentManager fm = getSupportFragmentManager();

            // Added only on first creation; after recreation the fragment manager restores the
            // fragment under the same tag, and adding it again would create a second instance.
            if (savedInstanceState == null) {
                PurchaseFragment purchaseFragment = new PurchaseFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.purchase_fragment, purchaseFragment, PURCHASE_FRAGMENT_TAG);
                ft.commit();
            }

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            Utils.setToolbar(this, toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.purchase_title);
            }

            // From KitKat on, the fragment container is pulled up by the status bar height; a 24
            // px bar gives a top margin of -24 px. The cast requires the container's parent to
            // supply margin layout params.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final int statusBarHeight = Utils.getStatusBarHeight(this);

                final ViewGroup.MarginLayoutParams p;
                final View purchaseFragment = findViewById(R.id.purchase_fragment);

                p = (ViewGroup.MarginLayoutParams) purchaseFragment.getLayoutParams();
                p.topMargin = -statusBarHeight;
                purchaseFragment.setLayoutParams(p);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // Up is always consumed. The activity finishes only when the fragment is found, and it
        // opens the cabinet first if a close URL exists. Any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            res = true;
            PurchaseFragment purchaseFragment = (PurchaseFragment) getSupportFragmentManager().findFragmentByTag(PURCHASE_FRAGMENT_TAG);
            if (purchaseFragment != null) {
                if (purchaseFragment.isCloseURLExist()) {
                    ActivityHelper.startCabinetScreenUpdateOrders(this);
                    finish();
                } else {
                    finish();
                }
            }
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_purchase, menu);

        purchaseMenuItem = menu.findItem(R.id.menu_purchase_item);
        // Hidden until showCabinetButton(true). The item uses a custom action view, so its click
        // is handled by the listener on that view rather than by onOptionsItemSelected.
        purchaseMenuItem.setVisible(false);

        View myItem = MenuItemCompat.getActionView(purchaseMenuItem);
        myItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.startCabinetScreenUpdateOrders(PurchaseActivity.this);
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        // A close URL takes priority over the fragment's own back handling. The default back
        // action runs only if the fragment is missing or does not consume the press.
        final PurchaseFragment purchaseFragment = (PurchaseFragment) getSupportFragmentManager().findFragmentByTag(PURCHASE_FRAGMENT_TAG);
        if (purchaseFragment != null) {
            if (purchaseFragment.isCloseURLExist() == true) {
                ActivityHelper.startCabinetScreenUpdateOrders(this);
                finish();
                return;
            } else if (purchaseFragment.onBackPressed() == true) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Must be called only after onCreateOptionsMenu, since the item is assigned there.
     */
    public void showCabinetButton(boolean visibility) {
        purchaseMenuItem.setVisible(visibility);
    }

}
