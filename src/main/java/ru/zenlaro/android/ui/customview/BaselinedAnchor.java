/*
 * An invisible View that reports a fixed baseline, so baseline-aligned layouts can line other
 * views up at a chosen offset. The offset comes from the baseline XML attribute or from
 * setBaseline.
 */
package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;

import ru.zenlaro.android.core.R;

/**
 * Invisible element, used to place other views relative to the baseline (text view)
 *
 */
public class BaselinedAnchor extends View {

    private int baseline;

    public BaselinedAnchor(Context context) {
        super(context);
    }

    public BaselinedAnchor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BaselinedAnchor);
        // getDimension returns pixels; a missing attribute gives 0, and the cast drops the
        // fraction.
        float baseline_px = attributes.getDimension(R.styleable.BaselinedAnchor_baseline, 0);
        baseline = (int) baseline_px;
        attributes.recycle();
    }

    public BaselinedAnchor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    @ViewDebug.ExportedProperty(category = "layout")
    public int getBaseline() {
        return baseline;
    }

    /**
     * Protected, but IconWithTextView can call it because it is in the same package; it does so
     * after measuring its text and icon.
     */
    protected void setBaseline(int baseline) {
        this.baseline = baseline;
    }
}
