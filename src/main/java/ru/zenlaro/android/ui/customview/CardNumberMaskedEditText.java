package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Card number edit text
 *
 */
public class CardNumberMaskedEditText extends MaskedDigitsEditText {

    public CardNumberMaskedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardNumberMaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardNumberMaskedEditText(Context context) {
        super(context);
    }

    /* Mask looks like this:
     * "---- ---- ---- ----"
     */
    @Override
    public String getMask() {
        // Read-only mode shows '*' in the two middle groups in place of '-'.
        return isReadOnly() ? "---- **** **** ----" : "---- ---- ---- ----";
    }

    /**
     * Luhn check. Doubling from index 0 matches Luhn only for an even digit count, such as 16.
     * Example: 4111 1111 1111 1111 gives doubled 8 + 7×2 = 22, plus eight 1s = 30, so it is valid.
     */
    public boolean isValid() {
        boolean valid = false;
        Byte[] digs = asDigits();
        // Any other digit count is invalid without computing a sum.
        if (digs.length == countMaskDigits()) {
            int sum = 0;
            for (int i = 0; i < digs.length; i += 2)   //every second digit is doubled
            {
                digs[i] = (byte) (digs[i] * 2);
                if (digs[i] >= 10)  //if the product is > 9, it is replaced by the sum of its two digits: 12 --> 1 + 2
                    digs[i] = (byte) (digs[i] % 10 + digs[i] / 10);
            }
            for (byte dig : digs)
                sum += dig;
            if (sum % 10 == 0)
                valid = true;
        }
        return valid;
    }
}
