/*
 * Encodes text as a QR code with ZXing, renders it to a bitmap of the requested size, optionally
 * draws an icon in the middle, and writes the result as a JPEG file. createQRImage returns false
 * on bad arguments and on any encoding, directory or write failure, after logging it. addLogo only
 * draws onto the bitmap it is given.
 */
package com.talnemex.uupark.user.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码图片生成。
 */
public class QRCodeUtil {

    /**
     * 生成二维码并以 JPEG 保存到 filePath（父目录不存在时创建）。
     *
     * @param logo 画在中间的图标，可为 null
     * @return 成功返回 true
     */
    public static boolean createQRImage(String content, int widthPix, int heightPix, Bitmap logo, String filePath) {
        // Rejects input the encoder cannot use before any work is done.
        if (content == null || content.length() == 0 || widthPix <= 0 || heightPix <= 0 || filePath == null) {
            return false;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // 有 logo 时用最高容错，遮住中间部分仍可识别
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        // A quiet border of one module instead of ZXing's default of four leaves more of the image
        // for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);

        FileOutputStream out = null;
        try {
            // The encoder scales the modules to fit widthPix by heightPix, so the matrix has
            // exactly those dimensions.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    // Row-major index: pixel (x, y) sits at y * widthPix + x, the layout setPixels
                    // expects with stride widthPix.
                    pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // createBitmap with a config returns a mutable bitmap, which addLogo needs in order to
            // draw on it.
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            if (logo != null) {
                addLogo(bitmap, logo);
            }

            File file = new File(filePath);
            File parent = file.getParentFile();
            // The parent directory must exist before the stream opens. A path with no parent skips
            // this step.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                MLog.e("QRCodeUtil: 无法创建目录 " + parent);
                return false;
            }
            out = new FileOutputStream(file);
            // Quality 100 keeps JPEG artifacts off the module edges. The return value is
            // compress's own success flag.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (WriterException | IOException | IllegalArgumentException e) {
            MLog.e("QRCodeUtil: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 在二维码中间画 logo，边长为二维码短边的 1/5。
     */
    private static void addLogo(Bitmap qr, Bitmap logo) {
        // Example: a 500x400 code gives size 80, left 210 and top 160, so the icon fills 210..290
        // by 160..240. The whole logo is scaled into that rectangle because the source rect is
        // null.
        int size = Math.min(qr.getWidth(), qr.getHeight()) / 5;
        // A code under 5 pixels on its short side, or an empty logo, is left unchanged.
        if (size <= 0 || logo.getWidth() <= 0 || logo.getHeight() <= 0) {
            return;
        }
        int left = (qr.getWidth() - size) / 2;
        int top = (qr.getHeight() - size) / 2;
        Canvas canvas = new Canvas(qr);
        canvas.drawBitmap(logo, null, new Rect(left, top, left + size, top + size), null);
    }
}
