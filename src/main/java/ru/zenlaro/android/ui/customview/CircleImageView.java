/*
 * Replaces ImageView drawing: onDraw never calls super.onDraw, so the scale type has no effect. It
 * turns the current drawable into a bitmap and scales it so the bitmap covers a circle. The
 * circle's diameter is the smaller padded side, and the circle sits centred in the padded area. It
 * is painted through a BitmapShader. getBitmap uses a BitmapDrawable's bitmap as is and draws any
 * other drawable into a new bitmap at its intrinsic size.
 */
package ru.zenlaro.android.ui.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that shows its image cropped to a circle (the user's avatar). The image is scaled to
 * cover the circle and centred.
 */
public class CircleImageView extends AppCompatImageView {
    /**
     * Anti-aliased for a smooth edge; its shader is replaced on each draw.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws; setScale overwrites it, so no earlier transform carries over.
     */
    private final Matrix mShaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // Nothing is drawn when there is no usable drawable or padding leaves no room.
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }

        float diameter = Math.min(width, height);
        // The larger ratio makes the bitmap cover the circle. Example: a 200x100 bitmap and a 50
        // px diameter give max(0.25, 0.5) = 0.5, so the bitmap becomes 100x50 and its extra width
        // falls outside the circle.
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;

        mShaderMatrix.setScale(scale, scale);
        // Translating after scaling puts the scaled bitmap's centre on the circle's centre; in the
        // example that is centerX - 50 and centerY - 25.
        mShaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f,
                centerY - bitmap.getHeight() * scale / 2f);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mPaint.setShader(shader);

        canvas.drawCircle(centerX, centerY, diameter / 2f, mPaint);
    }

    private static Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables with no intrinsic size, such as plain colours, report -1 and draw nothing.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Non-bitmap drawables are drawn into a new bitmap on every onDraw call.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
