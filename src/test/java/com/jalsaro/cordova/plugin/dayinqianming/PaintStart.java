/*
 * Brings MyPaintActivity to the same state as MyPaintActivityTest.connect, on page 1 of a
 * three-page server with the reader joined after rbMouse is selected. It then renders the content
 * view at its laid-out size into a bitmap and writes it as a PNG. Nothing is asserted.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenvozo.verify.ReaderLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

// Start (not part of the suite): MyPaintActivity against the document-server stand-in, fingerprint reader joined, screenshot to target/paint.png
@RunWith(RobolectricTestRunner.class)
public class PaintStart {
    @Test
    public void start() throws Exception {
        DocumentServerStandIn server = new DocumentServerStandIn(3);
        ReaderLink.bond();
        final MyPaintActivity a = MyPaintActivityTest.start(server, 1);
        a.rbMouse.performClick();
        ReaderLink.join(a.CGfpInterface);
        // Waits for status 3, connected, so the picture shows the connected message.
        MyPaintActivityTest.waitFor(() -> a.intBTStatus == 3);
        View v = a.findViewById(android.R.id.content);
        v.jumpDrawablesToCurrentState(); // radio buttons: skip their check animation
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream("target/paint.png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The server is stopped only after the file has been written.
        server.stop();
    }
}
