/*
 * Decodes a QR code from an image file on disk.
 */
package com.gizwits.scanlibrary.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class DecodeImageUtil {

    /**
     * 识别图片文件中的二维码，没有时返回 null
     */
    public static Result scanningImage(String path) {
        // A path that can't be decoded as an image yields null here, the same result as an image
        // that holds no code.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Packed ARGB pixels with a row stride of w, which RGBLuminanceSource turns into
        // greyscale.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
