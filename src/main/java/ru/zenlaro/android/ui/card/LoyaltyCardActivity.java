/*
 * Hosts a single LoyaltyCardFragment under a toolbar titled with the name from the LoyaltyResponse
 * that BundleManager returns. The fragment is looked up by tag first, so a recreated activity
 * reuses the restored fragment instead of adding a second one. The up button hides the keyboard
 * and goes to the home activity.
 */
package ru.zenlaro.android.ui.card;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class LoyaltyCardActivity extends BaseActivity {
    private static final String LOYALTY_CARD_FRAGMENT_TAG = "loyalty_card_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_card);

        FragmentManager fragmentManager = getSupportFragmentManager();
        LoyaltyCardFragment loyaltyCardFragment = (LoyaltyCardFragment)
                fragmentManager.findFragmentByTag(LOYALTY_CARD_FRAGMENT_TAG);

        if (loyaltyCardFragment == null) {
            loyaltyCardFragment = new LoyaltyCardFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.loyalty_card_fragment, loyaltyCardFragment, LOYALTY_CARD_FRAGMENT_TAG);
            ft.commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setToolbar(this, toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set only when the toolbar provided an action bar, and the loyalty data
            // is read only in that case.
            LoyaltyResponse loyalty = BundleManager.getLoyalty(this);
            String loyaltyCardName = loyalty.getName();
            actionBar.setTitle(loyaltyCardName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here but still passed to the superclass, whose result is returned.
        if(item.getItemId() == android.R.id.home) {
            UiUtil.hideKeyboard(item.getActionView());
            ActivityHelper.startOrBackHomeActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }
}
