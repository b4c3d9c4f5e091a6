/*
 * A mutable holder for one payment card's display values (secure message, card number text,
 * valid-thru text and icon); every field is null until its setter is called, and the setters do no
 * checks.
 */
package ru.zenlaro.android.ui.card;

import android.graphics.drawable.Drawable;

public class PaymentCardItem {
    private String mSecureMessage;
    private String mTextCardNumber;
    private String mTextValidThru;
    private Drawable mCardIcon;

    public String getSecureMessage() {
        return mSecureMessage;
    }

    public void setSecureMessage(String secureMessage) {
        this.mSecureMessage = secureMessage;
    }

    public String getTextCardNumber() {
        return mTextCardNumber;
    }

    public void setTextCardNumber(String textCardNumber) {
        this.mTextCardNumber = textCardNumber;
    }

    public String getTextValidThru() {
        return mTextValidThru;
    }

    public void setTextValidThru(String textValidThru) {
        this.mTextValidThru = textValidThru;
    }

    public Drawable getCardIcon() {
        return mCardIcon;
    }

    public void setCardIcon(Drawable cardIcon) {
        this.mCardIcon = cardIcon;
    }
}
