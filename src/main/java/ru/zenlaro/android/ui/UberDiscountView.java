/*
 * Layout that shows a promo code inside a styled text line. It finds its text view once inflation
 * finishes, and setUberPromoCode fills the uber_code string resource with the code, parses the
 * result as HTML and shows the styled text.
 */
package ru.zenlaro.android.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;

public class UberDiscountView extends LinearLayoutCompat {
    private AppCompatTextView mUberPromoCode;
    
    public UberDiscountView(Context context) {
        super(context);
    }

    public UberDiscountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UberDiscountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setUberPromoCode depends on this lookup, so the view must be inflated from XML that
        // contains R.id.uber_code.
        mUberPromoCode = (AppCompatTextView) findViewById(R.id.uber_code);
    }

    /**
     * Устанавливает нужный UberPromoCode
     * @param operation чтобы получить то или иное значение PromoCode
     */
    public void setUberPromoCode(int operation) {
        // The operation value chooses which code text Utils returns.
        String code = Utils.getUberPromoCodeText(this.getContext(), operation);

        Spanned styledText;
        // API 24 and later need the flags overload of fromHtml; older versions use the deprecated
        // one, and both parse in legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            styledText = Html.fromHtml(this.getContext().getString(R.string.uber_code, code) + " ", Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            styledText = Html.fromHtml(this.getContext().getString(R.string.uber_code, code) + " ");
        }

        mUberPromoCode.setText(styledText);
    }
}
