/*
 * Static bitmap helpers: deleting a folder's files, loading a file scaled to a given size,
 * building a bitmap from raw reader pixel bytes, and thresholding an image to black and white.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zenvozo.verify.GfpInterface;

import java.io.File;

public class BitmapHelpers {
    // empties the folder, keeps it
    public static void DeleteFile(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null when the path is not a readable folder, and then nothing happens;
        // subfolders that are not empty fail to delete and remain.
        if (files != null)
            for (File f : files)
                f.delete();
    }

    public static Bitmap LoadAndResizeBitmap(String path, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
    }

    // reader image: 8-bit grey, 256 pixels wide
    public static Bitmap bitmapShow(byte[] data, int len, GfpInterface gfp) {
        // The header is built for len / 256 rows (92160 bytes gives 360) and placed before the
        // pixel bytes, so BitmapFactory decodes both as a single image file.
        byte[] header = gfp.sysGetBmpHeader(len / 256);
        byte[] bmp = new byte[header.length + len];
        System.arraycopy(header, 0, bmp, 0, header.length);
        System.arraycopy(data, 0, bmp, header.length, len);
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    public static Bitmap gray2Binary(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Luma weights of 30/59/11 percent; a grey of 127 or below becomes black. Every output
            // pixel is opaque, whatever the source alpha.
            px[i] = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100 < 128 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
