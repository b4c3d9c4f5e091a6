package ru.zenlaro.android.ui.card;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

import ru.zenlaro.android.ui.customview.MaskedDigitsEditText;

/**
 * Expiry date field of a payment card, typed as "MM/YY". The card is valid through the end of its
 * expiry month.
 */
public class DateInputEditText extends MaskedDigitsEditText {
    private static final String MASK = "--/--";
    private static final int MONTH_DIGITS = 2;
    private static final int YEAR_DIGITS = 2;

    public DateInputEditText(Context context) {
        super(context);
    }

    public DateInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getMask() {
        return MASK;
    }

    /**
     * Shows a stored date: month "5" or "05", year "25" or "2025".
     */
    public void setDateCardInfo(String month, String year) {
        String monthDigits = month == null ? "" : month.replaceAll("\\D", "");
        String yearDigits = year == null ? "" : year.replaceAll("\\D", "");

        if (monthDigits.length() == 1) {
            monthDigits = "0" + monthDigits;
        }
        if (yearDigits.length() > YEAR_DIGITS) {
            yearDigits = yearDigits.substring(yearDigits.length() - YEAR_DIGITS);
        }

        setDigits(monthDigits + yearDigits);
    }

    /**
     * "MM", or the part typed so far.
     */
    public String getSelectedMonth() {
        String digits = getDigits();
        return digits.substring(0, Math.min(MONTH_DIGITS, digits.length()));
    }

    /**
     * "YY", or the part typed so far.
     */
    public String getSelectedYear() {
        String digits = getDigits();
        return digits.length() > MONTH_DIGITS
                ? digits.substring(MONTH_DIGITS, Math.min(MONTH_DIGITS + YEAR_DIGITS, digits.length()))
                : "";
    }

    /**
     * True for a complete date whose month is not 01 to 12.
     */
    public boolean isWrongDate() {
        if (!isComplete()) {
            return false;
        }
        int month = Integer.parseInt(getSelectedMonth());
        return month < 1 || month > 12;
    }

    /**
     * True unless a complete, possible date has not yet passed: incomplete and wrong dates count as
     * expired, so they cannot be saved.
     */
    public boolean isExpired() {
        if (!isComplete() || isWrongDate()) {
            return true;
        }

        int month = Integer.parseInt(getSelectedMonth());
        int year = 2000 + Integer.parseInt(getSelectedYear());

        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;

        return year < currentYear || (year == currentYear && month < currentMonth);
    }
}
