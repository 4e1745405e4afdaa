package com.zenvozo.verify;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.Collections;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Test helper: a bonded "zjwellcom" reader, and a GfpReaderStandIn joined to the app's RFCOMM socket. */
public class ReaderLink
{
    /**
     * Makes a reader named "zjwellcom" the adapter's only bonded device.
     */
    public static void bond()
    {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:0D:18:A0:00:01");
        shadowOf(d).setName("zjwellcom");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
    }

    // after fpiOpenBT + fpiConnectBT("zjwellcom"): joins the reader and waits until connected
    public static void join(GfpInterface gfp)
    {
        // Polls up to 500 times 10 ms, about 5 s, for the socket to appear; if it is still null,
        // the shadowOf below gets null.
        BluetoothService bt = gfp.CGfpArithApp.mBtService;
        for (int i = 0; i < 500 && bt.mSocket == null; i++)
            sleep();
        ShadowBluetoothSocket s = shadowOf(bt.mSocket);
        new GfpReaderStandIn().join(s.getOutputStreamSink(), s.getInputStreamFeeder());
        // Waits at most another 5 s and returns quietly even if never connected.
        for (int i = 0; i < 500 && bt.mState != GfpInterface.STATE_CONNECTED; i++)
            sleep();
    }

    private static void sleep()
    {
        try {
            // An interrupt is swallowed, so polling goes on.
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }
}
