package com.gizwits.scanlibrary.zxing.activity;

import static com.gizwits.scanlibrary.zxing.activity.ScanQrcodeActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.gizwits.scanlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Start (not part of the suite): opens the scan screen and writes its screenshot to target/scan.png.
 * mvn -B -q test -Dtest=ScanStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStart {

    @Test
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true); // the scan line animates forever: frames only as the clock moves
        // Granted up front, so the screen opens the camera instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanQrcodeActivity.class)
                .putExtra(KEY_TITLE, "扫描设备二维码")
                .putExtra(KEY_DESCRIBE, "将二维码放入框内\n即可自动扫描")
                .putExtra(KEY_FLASH_LIGHT_ENABLE, "true")
                .putExtra(KEY_CHOOSE_PHOTO_ENABLE, "true");
        ScanQrcodeActivity a = Robolectric.buildActivity(ScanQrcodeActivity.class, i).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Plays the surface creation that the fake holder never signals by itself.
        for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
        for (int k = 0; k < 3; k++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames: the scan frame is laid out

        View content = a.findViewById(android.R.id.content);
        // Sized from the content view, which setup() has already laid out.
        Bitmap bmp = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        content.draw(canvas); // the first draw starts the scan line's animation
        canvas.drawColor(Color.GRAY); // stands for the camera picture behind the surface
        // The second draw paints the views over the gray with the scan line now running.
        content.draw(canvas);
        // A relative path, resolved against the working directory, which is the module root under
        // Maven.
        try (FileOutputStream out = new FileOutputStream("target/scan.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
