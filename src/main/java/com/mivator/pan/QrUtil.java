/*
 * Encodes text as a square QR code with ZXing and turns the module matrix into an opaque
 * black-and-white bitmap.
 */
package com.mivator.pan;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** 二维码生成（ZXing）。 */
public final class QrUtil {
    private QrUtil() {}

    /** 生成边长 sizePx 的黑白二维码；内容为空或生成失败返回 null。 */
    public static Bitmap make(String content, int sizePx) {
        // Null or empty content, or a size of zero or less, returns null without encoding.
        if (content == null || content.length() == 0 || sizePx <= 0) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Keeps a one-module quiet zone instead of the library's wider default border.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // Reads the matrix's real size, because it can differ from the requested size.
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // Stores pixels row by row at index y*w+x, matching the stride w passed to setPixels.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception e) {
            // Any encoding failure, such as content too long for a QR code, yields null.
            return null;
        }
    }
}
