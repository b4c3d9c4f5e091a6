/*
 * Shows one payment card fragment: an edit fragment when the intent carries a "position" extra,
 * otherwise an add fragment. Fragments are tagged with their simple class name. The lookup helpers
 * use these tags to find whichever one is attached. Home navigation hides the keyboard, calls
 * PreferencesManager with both flags false and restores the home activity.
 */
package ru.zenlaro.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.card.AddPaymentCardFragment;
import ru.zenlaro.android.ui.card.EditPaymentCardFragment;

public class PaymentCardInfoActivity extends BaseActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_card);
        // -1 stands for a missing extra: a position of 2 selects the edit fragment, while no extra
        // selects the add fragment.
        int position = getIntent().getIntExtra("position", -1);
        Fragment fragment;
        if (position != -1) {
            fragment = new EditPaymentCardFragment();
        } else {
            fragment = new AddPaymentCardFragment();
        }
        // After the activity is recreated, the manager already holds a fragment under the same
        // tag, so the fragment built above is dropped and the existing one is kept.
        attachFragmentToActivity(fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setToolbar(this, toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24dp);
            // The add-card title is used in both the add and the edit mode.
            actionBar.setTitle(this.getResources().getString(R.string.add_payment_card_title));
        }
    }

    public void attachFragmentToActivity(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // This tag is the value getAddPaymentCardFragment and getEditPaymentCardFragment look up,
        // so the two must stay in step.
        String tag = fragment.getClass().getSimpleName();

        // If a fragment with this tag is already held by the manager, that instance is kept
        // and the new one passed in is not added.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.payment_card_fragment, fragment, tag);

        // commit schedules the transaction rather than running it at once, so findFragmentByTag
        // may not see this fragment until the transaction executes.
        fragmentTransaction.commit();
    }

    @Override
    protected void onStop() {
        // ensures that the keyboard is hidden when the activity stops
        UiUtil.hideKeyboard(this.getCurrentFocus());
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AddPaymentCardFragment apcf = getAddPaymentCardFragment();
            EditPaymentCardFragment epcf = getEditPaymentCardFragment();
            // Only one of the two fragments is ever added, so a missing add fragment means the
            // edit fragment is the one shown.
            if (apcf == null) {
                UiUtil.hideKeyboard(epcf.getView());
            } else {
                UiUtil.hideKeyboard(apcf.getView());
            }
            PreferencesManager.toPaymentCardPreferences(this, false, false);
            ActivityHelper.restoreHomeActivity(this);
        }
        // The home item is still passed on to the superclass after this handling.
        return super.onOptionsItemSelected(item);
    }


    private AddPaymentCardFragment getAddPaymentCardFragment() {
        // Returns null when the add fragment was never attached.
        return (AddPaymentCardFragment) getSupportFragmentManager().findFragmentByTag(AddPaymentCardFragment.class.getSimpleName());
    }

    private EditPaymentCardFragment getEditPaymentCardFragment() {
        return (EditPaymentCardFragment) getSupportFragmentManager().findFragmentByTag(EditPaymentCardFragment.class.getSimpleName());
    }
}
