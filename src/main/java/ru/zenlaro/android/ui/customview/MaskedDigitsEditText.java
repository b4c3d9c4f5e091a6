/*
 * Reformats typed input into a fixed digit mask. A TextWatcher strips non-digits, places the
 * digits into the mask's '-' slots with the mask's other characters copied between them, and
 * writes the result back into the same Editable. The mSelfChanging flag is raised around that
 * rewrite and around setText, so the watcher does not reprocess its own or programmatic edits.
 * onKeyDown records whether the last key was Backspace, which decides whether a trailing space is
 * dropped or added. getDigits reads the digits back with '*' read as 0, and setReadOnly swaps the
 * key listener and rewrites the text through the full mask.
 */
package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.graphics.Paint;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenlaro.android.client.parse.Const;

/*
The control allows editing a string of digits using special mask
 */
public class MaskedDigitsEditText extends TextInputEditText {
    /**
     * True while the control rewrites its own text. afterTextChanged does nothing then, so its
     * replace, delete and append calls and setText do not trigger another formatting pass.
     */
    boolean mSelfChanging = false;
    private OnChangedListener mOnChangedListener;
    /**
     * Captured in init so setReadOnly(false) can restore typing after setReadOnly(true) has set
     * the key listener to null.
     */
    private KeyListener mDefaultKeyListener;
    private boolean mReadOnly;
    //format of input. Each - should be replaced by an input digit,
    // any other character of the mask is inserted as is
    private String mMask;
    /**
     * Set on every key down and read by the watcher after the resulting edit.
     */
    private boolean mBackspacePressed;

    //region Initializing

    public MaskedDigitsEditText(Context context) {
        super(context);

        init();
    }

    public MaskedDigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MaskedDigitsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    protected String getMask() {
        return mMask;
    }

    public void setMask(String mask) {
        mMask = mask;
    }

    private void init() {
        mDefaultKeyListener = getKeyListener();
        mReadOnly = false;
        // With this default, typing "12" is rewritten as "(12". A third digit makes the loop copy
        // ")" and stop at the mask's end, so that digit is dropped and the text becomes "(12)".
        mMask = "(--)";
        mBackspacePressed = false;
        addTextChangedListener(new TextWatcher() {
            // Text left by the last formatting pass. Comparing its length with the new text tells
            // whether the text grew, and a space is added only on growth.
            String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This and emptied run on every text change, including self rewrites and setText,
                // because the mSelfChanging flag is not checked here.
                if (isComplete() && mOnChangedListener != null) {
                    mOnChangedListener.completed();
                }

                if (getText().toString().equals("") && mOnChangedListener != null) {
                    mOnChangedListener.emptied();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.w("before change", "start: " + start + ", count: " + count +
                        ", after: " + after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSelfChanging) {
                    // Raised before s.replace so the nested afterTextChanged calls caused by
                    // replace, delete and append return at once.
                    mSelfChanging = true;

                    String number = s.toString();
                    String mask = getMask();

                    StringBuilder sb = new StringBuilder();
                    int maskIndex = 0;

                    // a digit is consumed only when it fills a '-' of the mask
                    int i = 0;
                    // Each non-digit in the text is skipped, including literals from an earlier
                    // pass. A digit fills the current '-' slot, or waits while the mask literal at
                    // that slot is copied. The loop ends when the text runs out or the mask is
                    // used up.
                    while (i < s.length()) {
                        char c = number.charAt(i);
                        if (c >= '0' && c <= '9') {
                            char mc = mask.charAt(maskIndex);
                            if (mc == '-') {
                                sb.append(c);
                                i++;
                            } else {
                                sb.append(mc);
                            }
                        } else {
                            i++;
                            continue;
                        }

                        // Advances only when a character was appended, so the mask and output
                        // positions stay in step.
                        maskIndex++;
                        if (maskIndex == mask.length()) {
                            break;
                        }
                    }

                    // Replaces the whole buffer. This is the only point where typed text takes the
                    // mask's form.
                    s.replace(0, s.length(), sb.toString());

                    //if Backspace pressed remove trailing space. Otherwise add space
                    if (mBackspacePressed && s.length() > 0 &&
                            s.charAt(s.length() - 1) == ' ') {
                        // After Backspace, a space left at the very end of the rewritten text is
                        // removed.
                        s.delete(s.length() - 1, s.length());
                    }
                    // With mask "--- --" and "123" typed, the text grew and mask position 3 is a
                    // space, so "123 " results and the next digit lands after the separator.
                    if (!mBackspacePressed && previousText.length() < s.length() &&
                            s.length() < mask.length() && mask.charAt(s.length()) == ' ') {
                        s.append(" ");
                    }
                    //end add space logic

                    previousText = s.toString();

                    // Cleared before issueChanged, so changed fires once per formatting pass of
                    // typed input and never for setText.
                    mSelfChanging = false;
                    issueChanged();
                }
            }
        });
        //endregion
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key other than DEL resets the flag to false.
        mBackspacePressed = keyCode == KeyEvent.KEYCODE_DEL;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    protected void issueChanged() {
        if (mOnChangedListener != null) {
            mOnChangedListener.changed();
        }
    }

    public void setOnChangedListener(OnChangedListener changedListener) {
        mOnChangedListener = changedListener;
    }

    /**
     * Keeps text order. Each digit is stored as its value and each '*' as 0, while other
     * characters are skipped. For example, "(12)" gives [1, 2]. The empty Const array passed to
     * toArray fixes the result type as Byte[].
     */
    protected Byte[] asDigits() {
        ArrayList numbers = new ArrayList();
        String txt = getText().toString();
        for (int n = 0; n < txt.length(); n++) {
            char c = txt.charAt(n);
            if (c >= '0' && c <= '9') {
                numbers.add((byte) (txt.charAt(n) - '0'));
            } else if (c == '*') {
                numbers.add((byte) 0);
            }
        }

        return (Byte[]) numbers.toArray(Const.BYTES_EMPTY_ARRAY);
    }

    /**
     * For example, text "(1*)" gives "10".
     */
    public String getDigits() {
        Byte[] digs = this.asDigits();
        StringBuilder sb = new StringBuilder();

        for (Byte c : digs) {
            sb.append(c.toString());
        }

        return sb.toString();
    }

    /**
     * Builds the display text directly from the mask, not through the watcher. With mask "(--)",
     * "12" gives "(12)", and "1" gives "(1" because the loop stops at the first '-' left without a
     * digit. super.setText reaches the final setText override, so the built text is shown as is.
     */
    public void setDigits(String digits) {
        if (digits == null || digits.equals("")) {
            super.setText("");
        } else {
            // Whitespace is removed first, so "1 2" fills two slots.
            digits = digits.replaceAll("\\s", "");

            StringBuilder sb = new StringBuilder();
            int cNIndex = 0;
            String mask = getMask();

            for (int i = 0; i < mask.length(); i++) {
                if (mask.charAt(i) == '-') {
                    if (cNIndex >= digits.length()) {
                        break;
                    }
                    sb.append(digits.charAt(cNIndex));
                } else {
                    sb.append(mask.charAt(i));
                }

                // A '-' takes the next digit and a '*' hides one; other mask characters take none.
                if (mask.charAt(i) == '-' || mask.charAt(i) == '*') {
                    cNIndex++;
                }
            }

            super.setText(sb.toString());
        }
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Digits are read before the listener changes. For read-only, setDigits then rewrites them
        // through the full mask, so "(12" becomes "(12)".
        String digits = this.getDigits();

        mReadOnly = readOnly;
        if (readOnly) {
            setKeyListener(null);
            setDigits(digits);
        } else {
            setKeyListener(mDefaultKeyListener);
        }
    }

    /**
     * Final, so every setText path raises mSelfChanging. Text set this way skips mask formatting
     * and the changed callback, but onTextChanged still reports completed and emptied.
     */
    @Override
    public final void setText(CharSequence text, TextView.BufferType type) {
        mSelfChanging = true;
        super.setText(text, type);
        mSelfChanging = false;
    }

    /**
     * For example, "(--)" gives 2. A '*' stands for a hidden digit and counts too.
     */
    public int countMaskDigits() {
        int digsCount = 0;
        String mask = getMask();

        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '-' || mask.charAt(i) == '*') {
                digsCount++;
            }
        }

        return digsCount;
    }

    public boolean isComplete() {
        // Text can never hold more digits than the mask allows, so equality means every '-' and
        // '*' is filled.
        return asDigits().length == countMaskDigits();
    }

    /**
     * Widens the measured width to at least the mask's text width in this control's paint plus
     * left and right padding. The height is kept and a larger width is never reduced.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Paint p = this.getPaint();
        float mask = p.measureText(getMask());
        float maskAndPaddings = getPaddingLeft() + mask + getPaddingRight();

        if (getMeasuredWidth() < maskAndPaddings)
            setMeasuredDimension((int) maskAndPaddings, getMeasuredHeight());
    }

    /**
     * changed follows each formatting pass of typed text. completed and emptied come from
     * onTextChanged on any change, so they can repeat for one edit.
     */
    public interface OnChangedListener {
        void changed();

        void completed();

        void emptied();
    }

}
