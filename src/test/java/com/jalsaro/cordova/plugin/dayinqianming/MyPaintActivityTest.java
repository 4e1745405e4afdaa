/*
 * Robolectric tests of MyPaintActivity, which shows pages fetched from the server object and takes
 * hand-drawn and fingerprint signatures. start launches the activity with the page count, the get
 * and post URLs and the first page, then waits until a page bitmap is loaded or the activity is
 * finishing. The helpers drive the real views: sign long-presses the page and draws a stroke in
 * the dialog's pad, upload confirms the save prompt, and connect joins the fingerprint reader
 * through ReaderLink. The tests cover paging, zoom limits, signing, the fingerprint feature,
 * uploading and the back key.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gizwits.scanlibrary.R;
import com.zenvozo.verify.ReaderLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyPaintActivityTest {
    DocumentServerStandIn server;
    MyPaintActivity a;

    @Before
    public void setUp() throws Exception {
        // A fresh three-page server for each test, matching the page count start sends; tearDown
        // stops it.
        server = new DocumentServerStandIn(3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MyPaintActivity start(DocumentServerStandIn server, int pageNo) throws Exception {
        // The page count extra is fixed at 3, and defaultPageNo chooses the first page shown, so 4
        // lies past the end.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPaintActivity.class)
                .putExtra("BaoBiaoZongYeShu", 3).putExtra("getUrl", server.getUrl())
                .putExtra("postUrl", server.postUrl()).putExtra("defaultPageNo", pageNo);
        final MyPaintActivity a = Robolectric.buildActivity(MyPaintActivity.class, i).setup().get();
        waitFor(() -> a.urlBitmap != null || a.isFinishing());
        return a;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round sleeps 20 ms and then drains the main looper, for at most 250 rounds or about
        // 5 s. On timeout it returns without failing, so callers assert afterwards.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Bitmap shown() {
        // Each page turn shows a new bitmap object, which is how turn detects the change.
        return ((BitmapDrawable) a.ivBg.getDrawable()).getBitmap();
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void press() {
        // The down event records the press point (100,100) before the long click opens the signing
        // dialog.
        touch(a.ivBg, MotionEvent.ACTION_DOWN, 100, 100);
        a.ivBg.performLongClick();
    }

    void sign() {
        press();
        // The pad is the first child of the dialog's root; the buttons sit in the second child,
        // and its first button ends the signature.
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        View pad = root.getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        // A diagonal stroke from (20,20) to (140,140) in pad coordinates.
        touch(pad, MotionEvent.ACTION_MOVE, 80, 80);
        touch(pad, MotionEvent.ACTION_UP, 140, 140);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
    }

    void upload() {
        click(R.id.btn_Upload);
        // After confirming, the test drains the looper so any toast posted at once can be read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connect() throws Exception {
        ReaderLink.bond();
        a = start(server, 1);
        a.rbMouse.performClick();
        ReaderLink.join(a.CGfpInterface);
        // 3 is the connected state.
        waitFor(() -> a.intBTStatus == 3);
        assertEquals("蓝牙连接成功,请在屏幕上长按,选择指纹位置", a.tvSignInfo.getText().toString());
    }

    void turn(int button, String page) throws Exception {
        final Bitmap before = shown();
        click(button);
        // Waits until a different bitmap object is shown, which means the new page has loaded.
        waitFor(() -> shown() != before);
        assertNotSame(before, shown());
        assertEquals(page, a.tvPage.getText().toString());
    }

    @Test
    public void opensFirstPageOrEndsWhenServerHasNone() throws Exception {
        a = start(server, 1);
        assertEquals("1/3", a.tvPage.getText().toString());
        // The first page is scaled to the screen width.
        assertEquals(a.dm.widthPixels, shown().getWidth());
        a = start(server, 4);
        assertTrue(a.isFinishing());
        // Page 4 of 3 ends the activity with result code -12.
        assertEquals(-12, shadowOf(a).getResultCode());
    }

    @Test
    public void pagesForthAndBack() throws Exception {
        a = start(server, 1);
        turn(R.id.btn_Next, "2/3");
        turn(R.id.btn_Next, "3/3");
        click(R.id.btn_Next);
        // At either end a toast explains instead of a page change.
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
        turn(R.id.btn_Pre, "2/3");
        turn(R.id.btn_Pre, "1/3");
        click(R.id.btn_Pre);
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomsWithinLimits() throws Exception {
        a = start(server, 1);
        int w = shown().getWidth();
        click(R.id.btn_Big);
        assertTrue(shown().getWidth() > w);
        // Nine zoom-ins in all reach the upper limit; ten zoom-outs then go below the starting
        // width and reach the lower limit.
        for (int i = 0; i < 8; i++)
            click(R.id.btn_Big);
        assertEquals("已经达到最大", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 10; i++)
            click(R.id.btn_Samll);
        assertTrue(shown().getWidth() < w);
        assertEquals("已经达到最小", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handSignatureStampsPageAndKeepsFile() throws Exception {
        a = start(server, 1);
        sign();
        String f = a.listUploadFile.get(0);
        assertTrue(f, f.endsWith("_sign_1_200.0_200.0_.png") && new File(f).exists());
        // page is 640 wide shown at 320: the pressed point (100,100) is (200,200) on the page
        int px = BitmapFactory.decodeFile(a.signFile.getPath()).getPixel(200, 200);
        // The blue channel below 128 shows the stamp is dark at the pressed point.
        assertTrue((px & 0xff) < 128);
    }

    @Test
    public void fingerprintSignatureReadsImageAndFeature() throws Exception {
        connect();
        press();
        // The feature arrives over the reader link after the press, so the test waits for the
        // field to fill.
        waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "fingerprintFeature")));
        assertTrue(a.listUploadFile.get(0).endsWith("_sign_1_200.0_200.0_.png"));
        String feature = ReflectionHelpers.getField(a, "fingerprintFeature");
        assertNotEquals("", feature);
        upload();
        waitFor(() -> a.isFinishing());
        assertEquals(-1, shadowOf(a).getResultCode());
        // The upload query must end with the feature that was read.
        assertTrue(server.query, server.query.endsWith("&feature=" + feature));
    }

    @Test
    public void uploadsSignaturesOrSaysWhy() throws Exception {
        a = start(server, 1);
        upload();
        assertEquals("还没有签名，不能保存", ShadowToast.getTextOfLatestToast());
        sign();
        upload();
        waitFor(() -> a.isFinishing());
        assertEquals(-1, shadowOf(a).getResultCode());
        // Exactly one signature file reached the server.
        assertEquals(1, server.files.size());

        Thread.sleep(1000); // a page's file is named by the second it opened in
        a = start(server, 1);
        sign();
        // With the server stopped the upload fails, and the activity sets result code -11.
        server.stop();
        upload();
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-11, shadowOf(a).getResultCode());
    }

    @Test
    public void backDisconnectsReaderAndFinishes() throws Exception {
        connect();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must disconnect the reader as well as finish.
        assertFalse(a.CGfpInterface.sysCheckBTConnected());
        assertTrue(a.isFinishing());
    }
}
