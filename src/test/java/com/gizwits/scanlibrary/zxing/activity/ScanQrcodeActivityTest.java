/*
 * Robolectric tests of ScanQrcodeActivity, driven through its Intent extras and views. They check
 * four things: preview frames are decoded until one holds a QR code, a picked photo is decoded or
 * reported as a failure, the back control and a refused camera permission both cancel, and the
 * title, colours, scan frame, description and flash follow the extras. Each outcome is read back
 * as the JSON string under KEY_SCAN_RESULT in the result Intent. Before every test, setUp pauses
 * the choreographer and grants the camera permission.
 */
package com.gizwits.scanlibrary.zxing.activity;

import static com.gizwits.scanlibrary.zxing.activity.ScanQrcodeActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gizwits.scanlibrary.R;
import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanQrcodeActivityTest {

    private static final String TEXT = "GizWits device 42";
    /**
     * Expected JSON of a successful scan, with resultCode 1.
     */
    private static final String OK = "{\"result\":\"" + TEXT + "\",\"resultCode\":1}";

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the scan line animates forever: frames only as the clock moves
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Extras come as key/value pairs, so the count must be even; for example, start(KEY_TITLE,
     * "x") puts one string extra.
     */
    private static ScanQrcodeActivity start(String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanQrcodeActivity.class);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        ScanQrcodeActivity a = Robolectric.buildActivity(ScanQrcodeActivity.class, i).setup().get();
        // 50 ms of main-looper time lets posted start-up work run while animation frames stay
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    private static String json(Activity a) {
        return shadowOf(a).getResultIntent().getStringExtra(KEY_SCAN_RESULT);
    }

    private static BitMatrix qr() throws Exception {
        // A 300 by 300 matrix, which fits inside a 640 by 480 frame with room to spare.
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 300, 300);
    }

    // waits until the app asks for the next frame or finishes
    private static void feed(Activity a, Camera camera, byte[] frame) throws InterruptedException {
        // Hands the frame to the preview callback the app installed. The shadow keeps that
        // callback afterwards, so the next line clears it as a real one-shot delivery would.
        shadowOf(camera).invokePreviewCallback(frame);
        camera.setOneShotPreviewCallback(null); // a one-shot callback is used up
        // Polls at most 500 rounds of a 20 ms sleep plus 20 ms of looper time, about 10 s.
        // Sleeping lets work off the main looper progress, and a non-null callback means the app
        // asked for another frame.
        for (int i = 0; i < 500 && !a.isFinishing() && ReflectionHelpers.getField(shadowOf(camera), "previewCallback") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void cameraFramesAreDecodedUntilOneHoldsACode() throws Exception {
        ScanQrcodeActivity a = start();
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
        // Opening the driver on the fake holder returns the shadowed camera that the frames are
        // fed through.
        Camera camera = CameraManager.get().openDriver(h);
        assertTrue(shadowOf(camera).isPreviewing());

        // A 640 by 480 preview frame in a 12-bit YUV layout: 307200 luma bytes plus 153600 chroma
        // bytes, 460800 in all. Filling it with 255 gives a white picture with no code.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Feeds a copy, so drawing the code into frame later cannot change bytes the app may still
        // hold.
        feed(a, camera, frame.clone());
        assertFalse(a.isFinishing());
        // The blank frame neither finishes the activity nor stops the app from requesting the next
        // frame.
        assertNotNull(ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));

        BitMatrix m = qr();
        // Blackens dark modules in the luma plane only, shifted 170 columns and 90 rows, so the
        // code covers x 170 to 469 and y 90 to 389. For example, module (0,0) lands at byte
        // 90*640+170 = 57770.
        for (int i = 0; i < 300 * 300; i++) if (m.get(i % 300, i / 300)) frame[(i / 300 + 90) * 640 + i % 300 + 170] = 0;
        feed(a, camera, frame);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(OK, json(a));
    }

    @Test
    public void pickedPhotoIsDecoded() throws Exception {
        assertEquals(OK, pick(qr()));
        // An empty matrix holds no code, so the result is resultCode 2 with the failure text.
        assertEquals("{\"result\":\"解析失败\",\"resultCode\":2}", pick(new BitMatrix(300)));
    }

    private String pick(BitMatrix m) throws Exception {
        // Both extras are strings: the photo button appears only when the feature is enabled, and
        // it carries the given title.
        ScanQrcodeActivity a = start(KEY_CHOOSE_PHOTO_ENABLE, "true", KEY_CHOOSE_PHOTO_BUTTON_TITLE, "相册");
        Button btn = a.findViewById(R.id.btn_select_photo);
        assertEquals(View.VISIBLE, btn.getVisibility());
        assertEquals("相册", btn.getText().toString());
        btn.performClick();
        // The click starts an image picker, which the test answers itself below.
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        int[] px = new int[300 * 300];
        // Each module becomes one opaque black or white pixel, so the PNG is 300 by 300.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
        File f = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's URI as if the picker had chosen it; the JSON is read right after, so
        // the test expects decoding to finish within this call.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return json(a);
    }

    @Test
    public void backAndRefusedPermissionCancel() {
        ScanQrcodeActivity a = start();
        // The top-left control cancels with resultCode 3.
        a.findViewById(R.id.iv_left).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("{\"result\":\"cancel\",\"resultCode\":3}", json(a));

        // With the permission denied, the activity requests it; answering -1, which is
        // PERMISSION_DENIED, must cancel with resultCode 4.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        a = start();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("{\"result\":\"No camera permission\",\"resultCode\":4}", json(a));
    }

    @Test
    public void lookFollowsExtras() throws Exception {
        ScanQrcodeActivity a = start();
        // Without extras, the top bar uses the text_cyan colour and the flash row stays hidden.
        assertEquals(a.getResources().getColor(R.color.text_cyan), ((ColorDrawable) a.findViewById(R.id.ll_top).getBackground()).getColor());
        assertEquals(View.GONE, a.findViewById(R.id.ll_light).getVisibility());

        // Every extra is passed as a string, including numbers and booleans.
        a = start(KEY_TITLE, "扫码", KEY_NAV_COLOR, "#112233", KEY_BORDER_COLOR, "#FF0000", KEY_DESCRIBE, "HHH\nHHH",
                KEY_DESCRIBE_COLOR, "#00FF00", KEY_DESCRIBE_FONT_SIZE, "30", KEY_DESCRIBE_LINE_SPACING, "10",
                KEY_BORDER_SCALE, "0.8", KEY_FLASH_LIGHT_ENABLE, "true");
        assertEquals("扫码", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0xFF112233, ((ColorDrawable) a.findViewById(R.id.ll_top).getBackground()).getColor());
        View v = a.findViewById(R.id.viewfinderview);
        // The expected frame is a square of 0.8 of the view width, centred horizontally, with a
        // third of the spare height above it. For example, w 400 and h 700 give s 320, l 40 and t
        // 126.
        int w = v.getWidth(), h = v.getHeight(), s = (int) (w * 0.8f), l = (w - s) / 2, t = (h - s) / 3;
        assertEquals(s, a.findViewById(R.id.iv).getLayoutParams().width);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // Outside the frame a translucent black mask is drawn, near its corner the red border, and
        // inside nothing, so the preview would show through.
        assertEquals(0x99000000, bmp.getPixel(1, 1));
        assertEquals(0xFFFF0000, bmp.getPixel(l + 2, t + 2));
        assertEquals(0, bmp.getPixel(w / 2, t + s / 2));
        // Both 40-pixel bands below the frame must contain pure green, one band for each line of
        // the two-line description.
        assertTrue(green(bmp, t + s, t + s + 40) && green(bmp, t + s + 40, t + s + 80));

        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_light).getVisibility());
        View light = a.findViewById(R.id.tv_light);
        // Each tap on the flash label toggles the torch as seen through CameraManager.
        light.performClick();
        assertTrue(CameraManager.get().isFlashLightOn());
        light.performClick();
        assertFalse(CameraManager.get().isFlashLightOn());
    }

    /**
     * True when any pixel in rows y0 to y1-1 is opaque pure green.
     */
    private static boolean green(Bitmap bmp, int y0, int y1) {
        for (int y = y0; y < y1; y++) for (int x = 0; x < bmp.getWidth(); x++) if (bmp.getPixel(x, y) == 0xFF00FF00) return true;
        return false;
    }
}
