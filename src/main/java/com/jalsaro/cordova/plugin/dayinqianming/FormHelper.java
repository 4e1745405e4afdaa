/*
 * Uploads local files to a URL in a single multipart POST and returns the server's reply as text.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class FormHelper {
    // multipart/form-data POST of the files; the response body, "" on failure
    public String uploadFile(String url, String[] files) {
        // The current time in milliseconds forms the boundary string, which opens each part and,
        // with trailing dashes, closes the body.
        String boundary = "----" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            byte[] buf = new byte[8192];
            for (String f : files) {
                // Every part uses the field name "file" and is labelled image/png, whatever the
                // file holds; an empty array sends only the closing boundary.
                out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + new File(f).getName() + "\"\r\nContent-Type: image/png\r\n\r\n");
                FileInputStream in = new FileInputStream(f);
                // Copies in 8 KB chunks until read returns -1 at end of file.
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                in.close();
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + boundary + "--\r\n");
            out.close();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives "".
            Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            // Any failure gives "", including an error status, for which getInputStream throws.
            return "";
        }
    }
}
