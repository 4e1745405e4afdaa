/*
 * Robolectric tests of GfpInterface. Each message posted to the main-looper Handler is copied into
 * got, because a Message is recycled once it has been handled; get drains the looper and takes the
 * first message with a given code. One command sequence runs over a Bluetooth link made through
 * ReaderLink and again over a USB accessory granted through the shadow UsbManager, and a separate
 * test checks the local match, template and bitmap header helpers.
 */
package com.zenvozo.verify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GfpInterfaceTest
{
    private final List<Message> got = new ArrayList<>();
    private GfpInterface gfp;

    @Before
    public void setUp()
    {
        gfp = new GfpInterface(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                got.add(Message.obtain(m));
            }
        });
    }

    @After
    public void tearDown()
    {
        gfp.sysExit();
    }

    private Message get(int what) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about 10 s. Replies come from other threads, so each round
        // drains the looper before searching.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got)
                if (m.what == what) {
                    // Removing the message means a later wait for the same code sees only newer
                    // messages.
                    got.remove(m);
                    return m;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what);
    }

    private int status(int what, String key) throws InterruptedException
    {
        return get(what).getData().getInt(key);
    }

    private void connect() throws InterruptedException
    {
        ReaderLink.bond();
        assertTrue(gfp.fpiOpenBT());
        // The reader is found by name among bonded devices; 0 means a connect was started.
        assertEquals(0, gfp.fpiConnectBT("zjwellcom"));
        ReaderLink.join(gfp);
        assertTrue(gfp.sysCheckBTConnected());
    }

    @Test
    public void bluetoothLink() throws Exception
    {
        assertFalse(gfp.sysCheckBTOpened());
        connect();
        assertTrue(gfp.sysCheckBTOpened());
        // States arrive in order: 2 for connecting, then 3 for connected.
        assertEquals(2, status(161, "FPIBTStatus"));
        assertEquals(3, status(161, "FPIBTStatus"));
        gfp.fpiDisconnectBT();
        assertEquals(0, status(161, "FPIBTStatus"));
        assertFalse(gfp.sysCheckBTConnected());
        // No bonded device has this name or address.
        assertEquals(-1, gfp.fpiConnectBT("nobody"));
        gfp.sysCloseBT();
        assertFalse(gfp.sysCheckBTOpened());
        // No accessory is attached in this test, so USB stays disconnected.
        gfp.sysOnResume();
        assertFalse(gfp.sysCheckUSBConnected());
    }

    // every reader command, its reply through the Handler; the same for Bluetooth and USB
    private void commands() throws InterruptedException
    {
        gfp.fpiGetVersion();
        assertTrue(get(176).getData().getString("FPIGetDevVer").startsWith("GFP"));
        gfp.fpiSetDevSN("ZJ-0042");
        // Set commands reply with a status int, 0 meaning success.
        assertEquals(0, status(178, "FPISetDevSN"));
        gfp.fpiGetDevSN();
        assertEquals("ZJ-0042", get(177).getData().getString("FPIGetDevSN"));
        gfp.fpiCheckFinger();
        assertEquals(0, status(184, "FPICheckFinger"));
        gfp.fpiGetImage(10);
        Message img = get(179);
        // An image is 256 by 240 bytes, one per pixel; arg1 carries the same count as the array
        // length.
        assertEquals(256 * 240, img.arg1);
        assertEquals(img.arg1, ((byte[]) img.obj).length);
        gfp.fpiGetFeature(0);
        byte[] f = (byte[]) get(164).obj;
        gfp.fpiGetDevFTR(20);
        // A device feature is 256 bytes.
        assertEquals(256, get(180).arg1);
        // The 165 (0xA5) reply is built by GfpAlgorithmApp from three features requested in turn,
        // and the test expects the merged template to equal f.
        gfp.fpiGetTemplate(0);
        assertArrayEquals(f, (byte[]) get(165).obj);
        gfp.fpiDevVerify();
        // Status codes as the test expects them: verify gives 1 before a template is stored and 0
        // after, search gives index 3, and after the delete it gives -1, which is 0xFF read as a
        // signed byte.
        assertEquals(1, status(182, "FPIDevVerify"));
        gfp.fpiGetDevTPT(0, 3);
        assertArrayEquals(f, (byte[]) get(181).obj);
        gfp.fpiGetTPTCnt();
        assertEquals(1, status(187, "FPIGetTPTCnt"));
        gfp.fpiDevVerify();
        assertEquals(0, status(182, "FPIDevVerify"));
        gfp.fpiSearchMatch(0);
        assertEquals(3, status(183, "FPISearchMatch"));
        gfp.fpiDeleteTPT(3);
        assertEquals(0, status(188, "FPIDeleteTPT"));
        gfp.fpiSearchMatch(0);
        assertEquals(-1, status(183, "FPISearchMatch"));
        gfp.fpiSetBtName("zjwellcom2");
        assertEquals(0, status(189, "FPISetBtName"));
        gfp.fpiSetSleepTime(30);
        assertEquals(0, status(190, "FPISetSleepTime"));
    }

    @Test
    public void commandsOverBluetooth() throws Exception
    {
        connect();
        commands();
        // Raw bytes pushed into the socket input as if they came from the reader; the test expects
        // them to be rejected with a negative FPIGetError.
        byte[] bad = {0x55, (byte) 0xAA, (byte) 0xB0, 0, 0, (byte) 0xB0, 0, 0, 0};
        shadowOf(gfp.CGfpArithApp.mBtService.mSocket).getInputStreamFeeder().write(bad);
        assertTrue(status(160, "FPIGetError") < 0);
    }

    @Test
    public void commandsOverUsb() throws Exception
    {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Builds a USB accessory through its hidden six-string constructor.
        UsbAccessory acc = ReflectionHelpers.callConstructor(UsbAccessory.class,
                arg("FTDI"), arg("FT311D"), arg("reader"), arg("1.0"), arg("http://ftdichip.com"), arg("1"));
        shadowOf(usb).setAttachedUsbAccessory(acc);
        gfp.sysOnResume();
        // The accessory is attached but not yet permitted, so resuming does not open it.
        assertFalse(gfp.sysCheckUSBConnected());
        shadowOf(usb).grantPermission(acc);
        gfp.sysOnResume();
        assertTrue(gfp.sysCheckUSBConnected());
        commands();
        synchronized (gfp.CGfpArithApp.uartInterface) { // Bluetooth opened while a USB template is read
            gfp.fpiGetTemplate(0);
            assertTrue(gfp.fpiOpenBT());
        }
        // Opening Bluetooth sets an adapter, but the new service is not connected, so reply still
        // requests the remaining features over USB and the template arrives as 165.
        assertEquals(256, get(165).arg1);
        gfp.sysExit();
        assertFalse(gfp.sysCheckUSBConnected());
    }

    private static ReflectionHelpers.ClassParameter<String> arg(String s)
    {
        return ReflectionHelpers.ClassParameter.from(String.class, s);
    }

    @Test
    public void localAlgorithm()
    {
        // b differs from a in bytes 0 to 127, and c differs from a in bytes 64 to 255.
        byte[] a = new byte[256], b = a.clone(), c = a.clone();
        Arrays.fill(b, 0, 128, (byte) 7);
        Arrays.fill(c, 64, 256, (byte) 7);
        // Identical features score 100.
        assertEquals(100, gfp.sysOneMatch(a, a));
        assertEquals(0, gfp.sysOneMatch(a, c)); // 25% equal: under the level
        byte[] t = new byte[256];
        Arrays.fill(t, 64, 128, (byte) 7); // where two of the three agree
        // Each byte takes the value most of a, b and c share: bytes 0 to 63 are 0, bytes 64 to 127
        // are 7 (from b and c), and bytes 128 to 255 are 0.
        assertArrayEquals(t, gfp.sysGenTemplate(a, b, c));
        // A missing feature gives null.
        assertNull(gfp.sysGenTemplate(a, b, null));

        // Three 256-byte templates with b placed second, so the search scores 100 and writes index
        // 1 into mi.
        byte[] tpts = new byte[3 * 256];
        System.arraycopy(b, 0, tpts, 256, 256);
        int[] mi = new int[1];
        assertEquals(100, gfp.sysSearchMatch(3, tpts, b, mi));
        assertEquals(1, mi[0]);
        // The test expects -1 for a count of 0, for 15001, and for null templates.
        assertEquals(-1, gfp.sysSearchMatch(0, tpts, b, mi));
        assertEquals(-1, gfp.sysSearchMatch(15001, tpts, b, mi));
        assertEquals(-1, gfp.sysSearchMatch(3, null, b, mi));

        // The header followed by 256*240 zero pixel bytes must decode as a 256 by 240 bitmap.
        byte[] head = gfp.sysGetBmpHeader(240), bmp = Arrays.copyOf(head, head.length + 256 * 240);
        Bitmap bm = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        assertEquals(256, bm.getWidth());
        assertEquals(240, bm.getHeight());
    }
}
