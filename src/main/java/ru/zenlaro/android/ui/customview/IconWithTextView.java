/*
 * Shows text next to an icon, inflating one of three layouts by icon position and aligning the
 * pair with a BaselinedAnchor. Constructors read XML attributes with readAttrs, then inflateView
 * picks the layout, finds the anchor, text and icon views and calls updateLayout. updateLayout
 * applies the stored text, size, color and icon, measures both views, and sets the anchor's
 * baseline and height from them. Setters for text and icon store the value and rerun updateLayout;
 * setIconPosition reruns inflateView. Either way the inflated layout becomes the only child.
 */
package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import ru.zenlaro.android.core.R;

public class IconWithTextView extends LinearLayoutCompat {
    private Drawable mIcon;
    private IconPosition mIconPosition;
    private String mTitleText;
    /**
     * A dp value from readAttrs; setTextSize treats a plain float as sp.
     */
    private float mTextSize;
    /**
     * In dp; updateLayout multiplies it back by density to get pixels.
     */
    private float mIconSize;
    private AppCompatTextView mTextView;
    private ColorStateList mTextColor;
    private IconView mIconView;
    private BaselinedAnchor mAnchor;
    /**
     * The inflated layout; it is the only child after updateLayout.
     */
    private View mView;

    public IconWithTextView(Context context) {
        super(context);
        // same default position as when read from attributes
        mIconPosition = IconPosition.fromId(context.getResources().getInteger(R.integer.icon_position_left));
        readAttrs(context, null);
        inflateView(context);
    }

    public IconWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
        inflateView(context);
    }

    /**
     * When attrs is null, as from the one-argument constructor, each value falls back to its
     * default.
     */
    private void readAttrs(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IconWithTextView, 0, 0);
        mTitleText = attributes.getString(R.styleable.IconWithTextView_text);
        float scaleRatio = getResources().getDisplayMetrics().density;
        // getDimension returns pixels, so dividing by density gives dp. For example, 14dp on a
        // density 2 screen is 28px, stored as 14; a missing attribute gives 10px, stored as 5 on
        // that screen.
        mTextSize = attributes.getDimension(R.styleable.IconWithTextView_textSize, 10) / scaleRatio;
        mIconSize = attributes.getDimension(R.styleable.IconWithTextView_iconSize, 10) / scaleRatio;
        mIcon = attributes.getDrawable(R.styleable.IconWithTextView_textIcon);
        mIconPosition = IconPosition.fromId(attributes.getInteger(R.styleable.IconWithTextView_iconPosition, context.getResources().getInteger(R.integer.icon_position_left)));
        mTextColor = attributes.getColorStateList(R.styleable.IconWithTextView_textColor);
        attributes.recycle();
    }

    public void setIconPosition(IconPosition iconPosition) {
        mIconPosition = iconPosition;
        inflateView(getContext());
    }

    /**
     * Acts only on the current text view. setIconPosition inflates a new one, and updateLayout
     * does not reapply the typeface.
     */
    public void setTextStyle(Typeface family, int style) {
        mTextView.setTypeface(family, style);
    }

    /**
     * Needs inflateView to have set mTextView, mIconView and mAnchor first.
     */
    private void updateLayout() {
        mTextView.setText(mTitleText);
        mTextView.setTextSize(mTextSize);
        if (mTextColor != null) {
            mTextView.setTextColor(mTextColor);
        }
        // measure(0, 0) passes UNSPECIFIED specs, so the view takes its wanted size and its
        // baseline is known before layout.
        mTextView.measure(0, 0);

        mIconView.setIcon(mIcon);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIconView.getLayoutParams();
        // Example: mIconSize 24 at density 2 gives 48 pixels for both width and height.
        layoutParams.width = (int) (mIconSize * getResources().getDisplayMetrics().density);
        layoutParams.height = (int) (mIconSize * getResources().getDisplayMetrics().density);
        mIconView.setLayoutParams(layoutParams);
        mIconView.setIconSize(mIconSize);
        mIconView.measure(0, 0);

        // Example: a text baseline of 12 with height 16, and an icon baseline of 20 with height
        // 24, give baseline 20 and height max(24, 24) = 24. The anchor then gets height 27 and top
        // margin 2.
        final int baseline = Math.max(mTextView.getBaseline(), mIconView.getBaseline());
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, baseline);
        final int height = Math.max(baseline - mIconView.getBaseline() + mIconView.getMeasuredHeight(),
                baseline - mTextView.getBaseline() + mTextView.getMeasuredHeight());
        params.topMargin = 2;
        mAnchor.setBaseline(baseline);
        params.height = height + 3;
        mAnchor.setLayoutParams(params);

        // On later calls mView is already a child here. Removing it first avoids the
        // IllegalStateException addView throws for a view that still has a parent.
        this.removeAllViews();
        addView(mView);
    }

    /**
     * Inflates with attachToRoot false, and updateLayout adds the view. Each layout must contain
     * an anchor BaselinedAnchor, a text AppCompatTextView and an icon IconView.
     */
    private void inflateView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mIconPosition == IconPosition.fromId(context.getResources().getInteger(R.integer.icon_position_right))) {
            mView = mInflater.inflate(R.layout.view_icon_with_text_right, this, false);
        } else if (mIconPosition == IconPosition.fromId(context.getResources().getInteger(R.integer.icon_position_left))) {
            mView = mInflater.inflate(R.layout.view_icon_with_text_left, this, false);
        } else if (mIconPosition == IconPosition.fromId(context.getResources().getInteger(R.integer.icon_position_right_edge))) {
            mView = mInflater.inflate(R.layout.view_icon_with_text_right_edge, this, false);
        }

        mAnchor = (BaselinedAnchor) mView.findViewById(R.id.anchor);
        mTextView = (AppCompatTextView) mView.findViewById(R.id.text);
        mIconView = (IconView) mView.findViewById(R.id.icon);
        updateLayout();
    }

    public void setTitleText(String titleText) {
        mTitleText = titleText;
        updateLayout();
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        updateLayout();
    }

    /**
     * Like setTextStyle, this affects only the current icon view, which setIconPosition replaces.
     */
    public void setIconVisibility(int visibility) {
        mIconView.setVisibility(visibility);
    }

    /**
     * Stored so that later updateLayout runs reapply it; the null check covers calls made before
     * inflation.
     */
    public void setTextColor(ColorStateList color) {
        mTextColor = color;
        if (mTextColor != null && mTextView != null) {
            mTextView.setTextColor(mTextColor);
        }
    }

    @Override
    public int getBaseline() {
        // getTop is relative to the text view's own parent, so this adds the text's offset within
        // that parent to its baseline.
        return mTextView.getTop() + mTextView.getBaseline();
    }

    /**
     * The id given to each constant is ignored. fromId maps 0, 1 and 2, so the icon_position
     * integer resources must hold those values or fromId throws RuntimeException.
     */
    public enum IconPosition {
        LEFT(0),
        RIGHT(1),
        RIGHT_EDGE(2);

        IconPosition(int id) {
        }

        public static IconPosition fromId(int id) {
            switch (id) {
                case 0:
                    return LEFT;
                case 1:
                    return RIGHT;
                case 2:
                    return RIGHT_EDGE;
                default:
                    throw new RuntimeException("Strange case");
            }
        }
    }
}
