package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one icon in a square of the given size (dp). Its baseline is the bottom of the icon,
 * so IconWithTextView can put the icon on the text baseline.
 */
public class IconView extends View {
    private Drawable mIcon;
    private float mIconSize;

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null icon draws nothing.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
        requestLayout();
        invalidate();
    }

    public void setIconSize(float iconSize) {
        mIconSize = iconSize * getResources().getDisplayMetrics().density;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) mIconSize;
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public int getBaseline() {
        return getPaddingTop() + (int) mIconSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIcon == null) {
            return;
        }

        int size = (int) mIconSize;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        mIcon.setBounds(left, top, left + size, top + size);
        mIcon.draw(canvas);
    }
}
