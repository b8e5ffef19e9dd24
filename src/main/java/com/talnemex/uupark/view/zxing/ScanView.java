/*
 * Holds a scanner view built on dm7's ZXingScannerView that adds an app-supplied overlay layout
 * and limits detection to a rectangle the app reports. The overlay is inflated into the view and
 * added back each time dm7 rebuilds its children while setting up the camera preview. After each
 * layout, the rectangle from QrSize is copied into a volatile field. When dm7 asks for the framing
 * rectangle, the camera thread scales that copy from view pixels to preview-frame pixels. dm7's
 * own viewfinder stays for its default rectangle but draws nothing.
 */
package com.talnemex.uupark.view.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.zxing.Result;
import com.talnemex.uupark.user.util.MLog;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * 扫码界面用到的控件。
 */
public class ScanView {

    /**
     * Only a holder for the nested types; the private constructor prevents instances.
     */
    private ScanView() {
    }

    /**
     * 在 dm7 的 ZXingScannerView 上加一层自己的界面（setContentView），并只在 QrSize 给出的
     * 扫描框内识别。识别到结果后在主线程回调 ResultHandler，之后暂停识别，直到下次
     * setResultHandler + startCamera（页面 onResume）。没有摄像头时什么也不做，界面照常显示。
     */
    public static class ZXingScannerViewNew extends ZXingScannerView {

        public interface ResultHandler {
            void handleResult(Result rawResult);
        }

        public interface QrSize {
            /**
             * 扫描框在本控件中的位置（像素）；界面还没布局好时返回 null。在主线程调用。
             */
            Rect getDetectRect();
        }

        /**
         * The inflated layout, kept so it can be replaced and put back after dm7 clears the
         * children.
         */
        private View mOverlay;
        private QrSize mQrSize;
        /**
         * Written on the main thread in onLayout and read on the camera thread; volatile makes
         * each new copy visible there, and a copy is never changed after it is stored.
         */
        private volatile Rect mDetectRect;

        public ZXingScannerViewNew(Context context) {
            super(context);
        }

        public ZXingScannerViewNew(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * 立即把布局加载到本控件最上层，Activity.findViewById 随后即可找到其中的控件。
         */
        public void setContentView(int layoutResId) {
            if (mOverlay != null) {
                removeView(mOverlay);
            }
            // With attachToRoot false the layout itself is returned, and adding it last places it
            // above the preview.
            mOverlay = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
            addView(mOverlay);
        }

        public void setQrSize(QrSize qrSize) {
            mQrSize = qrSize;
            // Drops the rectangle of any previous QrSize; the new one is read at the next layout.
            mDetectRect = null;
        }

        public void setResultHandler(final ResultHandler handler) {
            if (handler == null) {
                // The cast selects the superclass overload that takes dm7's handler type.
                super.setResultHandler((ZXingScannerView.ResultHandler) null);
                return;
            }
            // Wraps the app's interface in dm7's, so callers never deal with dm7's handler type.
            super.setResultHandler(new ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result rawResult) {
                    handler.handleResult(rawResult);
                }
            });
        }

        @Override
        public void setupCameraPreview(CameraWrapper cameraWrapper) {
            super.setupCameraPreview(cameraWrapper);
            if (cameraWrapper == null) {
                MLog.e("ZXingScannerViewNew: 没有可用的摄像头");
            }
            // 打开摄像头时 dm7 会 removeAllViews 重建预览，这里把覆盖层放回最上层
            if (mOverlay != null && mOverlay.getParent() == null) {
                addView(mOverlay);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (mQrSize != null) {
                Rect rect = mQrSize.getDetectRect();
                // Copies the rectangle so later changes made through QrSize do not reach the
                // camera thread.
                mDetectRect = rect == null ? null : new Rect(rect);
            }
        }

        /**
         * 把扫描框从控件坐标换算到预览帧坐标；还没有扫描框时用 dm7 默认的取景框。
         * 在摄像头线程调用。
         */
        @Override
        public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
            // Read once into a local, so the checks and the scaling use the same rectangle.
            Rect detect = mDetectRect;
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            // With no rectangle yet, or no view size to scale from, dm7's default is used, which
            // also avoids dividing by zero.
            if (detect == null || viewWidth == 0 || viewHeight == 0) {
                return super.getFramingRectInPreview(previewWidth, previewHeight);
            }
            // Scales each edge in proportion, multiplying before dividing to keep integer
            // precision; e.g. left 270 in a 1080-wide view with a 1920-wide preview gives 270 *
            // 1920 / 1080 = 480.
            Rect rect = new Rect(detect.left * previewWidth / viewWidth,
                    detect.top * previewHeight / viewHeight,
                    detect.right * previewWidth / viewWidth,
                    detect.bottom * previewHeight / viewHeight);
            // intersect clamps the rectangle to the frame; if none of it lies inside, dm7's
            // default is used instead.
            if (!rect.intersect(0, 0, previewWidth, previewHeight)) {
                return super.getFramingRectInPreview(previewWidth, previewHeight);
            }
            return rect;
        }

        /**
         * 取景框只用于计算识别区域，不绘制：扫描框的样子由 setContentView 的布局负责。
         */
        @Override
        protected IViewFinder createViewFinderView(Context context) {
            return new HiddenViewFinder(context);
        }

        private static class HiddenViewFinder extends ViewFinderView {

            HiddenViewFinder(Context context) {
                super(context);
            }

            @Override
            public void onDraw(Canvas canvas) {
            }
        }
    }
}
