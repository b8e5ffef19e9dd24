/*
 * Draws the image clipped to the largest circle that fits the padded content area, centred in it;
 * when padding leaves no content area, the image is drawn unclipped.
 */
package com.talnemex.uupark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（如头像）：按控件内切圆裁剪后绘制。
 */
public class RoundImageView extends ImageView {

    /**
     * Reused on every draw and reset before use, so onDraw allocates no new path.
     */
    private final Path mClipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Zero or negative space after padding leaves no circle to clip to, so normal drawing is
        // used.
        if (w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }
        mClipPath.reset();
        // Example: a 200×100 view with no padding gives centre (100, 50) and radius min(200, 100)
        // / 2 = 50.
        mClipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // save and restore confine the clip to this view's drawing, so it does not stay on the
        // canvas for whatever is drawn afterwards.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
