/*
 * Shows an image fitted to the view and lets two fingers zoom it between 1x and 4x around the
 * pinch point, with one finger panning while zoomed. The first zoom switches to MATRIX scale type,
 * seeding the matrix with the fitted image matrix. All later scaling and panning post-multiply
 * that one matrix. Zooming back to 1x, or setting a new drawable, clears it and returns to
 * FIT_CENTER.
 */
package com.talnemex.uupark.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片。未缩放时按 FIT_CENTER 显示。
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;//相对于 FIT_CENTER 的缩放倍数
    /**
     * Last touch position, the base for the next pan delta.
     */
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the cumulative zoom to 1..4, then turns it into a per-step factor; e.g.
                // at 3.5x a pinch factor of 1.5 would give 5.25, clamped to 4, so the matrix is
                // scaled by 4 / 3.5 ≈ 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = newScale / mScale;
                mScale = newScale;
                // Reaching 1x discards the matrix, pan included, rather than scaling down around a
                // possibly shifted image.
                if (mScale <= 1f) {
                    resetZoom();
                    return true;
                }
                // Starting from the matrix FIT_CENTER computed keeps the image from jumping when
                // the scale type changes.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // 换图后回到未缩放状态（构造方法执行完之前也可能被调用）
        if (mScaleDetector != null) {
            resetZoom();
        }
    }

    /**
     * Clearing the matrix also drops any pan, and FIT_CENTER lays the image out afresh.
     */
    private void resetZoom() {
        mScale = 1f;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first so it sees whole pinch sequences; the
        // switch below only handles panning.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger, outside a pinch and only while zoomed; the last
                // position is updated in every case, so the next delta never includes movement
                // made while not panning.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()
                        && getScaleType() == ScaleType.MATRIX) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一根手指后，以剩下的手指为拖动起点
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            default:
                break;
        }
        // Always consuming the event keeps the following MOVE and UP events coming to this view.
        return true;
    }
}
