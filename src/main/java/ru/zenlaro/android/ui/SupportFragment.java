/*
 * Support screen: it inflates a fixed layout and wires three click targets. The phone row opens
 * the dialer with the help number filled in, the purchase-terms text opens the offer screen, and
 * the email title starts an email through ActivityHelper. The phone and terms listeners hold the
 * fragment weakly and act only while it is added, so a click that arrives after the fragment is
 * detached or collected does nothing.
 */
package ru.zenlaro.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.core.R;

/**
 * Страница содержащая информацию по поддержке приложения.
 */
public class SupportFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        LinearLayoutCompat phoneNumberContainer = (LinearLayoutCompat) rootView.findViewById(R.id.phone_number_container);
        AppCompatTextView emailTitle = (AppCompatTextView) rootView.findViewById(R.id.email_title);
        AppCompatTextView purchaseTerms = (AppCompatTextView) rootView.findViewById(R.id.purchase_terms);

        phoneNumberContainer.setOnClickListener(new PhoneNumberClickListener(this));
        purchaseTerms.setOnClickListener(new PurchaseTermsClickListener(this));
        emailTitle.setOnClickListener(new EmailClickListener());

        // This page adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    /**
     * Needs no fragment reference, because it works only from the clicked view.
     */
    private static class EmailClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            ActivityHelper.startWriteEmailActivity(v);
        }
    }

    private static class PurchaseTermsClickListener implements View.OnClickListener{

        private WeakReference<SupportFragment> mWeakThis;


        PurchaseTermsClickListener(SupportFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            SupportFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                ActivityHelper.startOfferActivity(thiz.getContext());
            }
        }
    }

    private static class PhoneNumberClickListener implements View.OnClickListener{

        private WeakReference<SupportFragment> mWeakThis;


        PhoneNumberClickListener(SupportFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            SupportFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                String phone = thiz.getString(R.string.help_number);
                // trim removes spaces around the number in the string resource; ACTION_DIAL only
                // opens the dialer with the number filled in, so no call starts without the user's
                // action.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
                thiz.getContext().startActivity(callIntent);
            }
        }
    }
}
