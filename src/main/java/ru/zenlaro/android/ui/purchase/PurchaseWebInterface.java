/*
 * Exposes the client to page JavaScript: each annotated method passes its arguments unchanged to
 * the client method of the same name, so field edits and form submissions become client state.
 */
package ru.zenlaro.android.ui.purchase;

import android.webkit.JavascriptInterface;

public class PurchaseWebInterface {
    private PurchaseWebClient mPurchaseWebClient;

    public PurchaseWebInterface(PurchaseWebClient purchaseWebClient) {
        mPurchaseWebClient = purchaseWebClient;
    }

    @JavascriptInterface
    public void onPANChanged(String pan) {
        mPurchaseWebClient.onPANChanged(pan);
    }

    @JavascriptInterface
    public void onMonthChanged(String month) {
        mPurchaseWebClient.onMonthChanged(month);
    }

    @JavascriptInterface
    public void onYearChanged(String year) {
        mPurchaseWebClient.onYearChanged(year);
    }

    @JavascriptInterface
    public void onCVCChanged(String cvc) {
        mPurchaseWebClient.onCVCChanged(cvc);
    }

    @JavascriptInterface
    public void onSubmitForm(String action, String queryString) {
        mPurchaseWebClient.onSubmitForm(action, queryString);
    }
}
