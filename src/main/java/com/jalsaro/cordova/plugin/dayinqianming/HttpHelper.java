/*
 * Downloads an image over HTTP and decodes it.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    public Bitmap getBitmap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only status 200 is decoded. Any other status, an undecodable body or an
                // exception yields null, and the connection is disconnected in every case.
                return conn.getResponseCode() == 200 ? BitmapFactory.decodeStream(conn.getInputStream()) : null;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
