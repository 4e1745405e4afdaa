/*
 * Keeps one Bluetooth RFCOMM link to the reader for GfpAlgorithmApp. connect starts a thread that
 * opens the socket and then passes every chunk it reads to gfpReceive, while gfpBtSend writes
 * packed commands to the output stream that thread set. connect and stop share the object lock,
 * each state change is posted to the app as message 161, and a thread checks that it is still the
 * current one before it resets anything, so a stopped link cannot clear the state of a newer one.
 */
package com.zenvozo.verify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService
{
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Written by the link thread and read by other threads, such as GfpAlgorithmApp.reply, so it
     * is volatile.
     */
    public volatile int mState; // 0 none, 1 listen/pairing, 2 connecting, 3 connected
    /**
     * Visible to the package so stop, running on another thread, can close it and end a blocked
     * connect or read.
     */
    volatile BluetoothSocket mSocket;
    private final GfpAlgorithmApp mApp;
    private final BluetoothAdapter mAdapter;
    private Thread mThread;
    private OutputStream mOut;

    BluetoothService(GfpAlgorithmApp app, BluetoothAdapter adapter)
    {
        mApp = app;
        mAdapter = adapter;
    }

    private void setState(int state)
    {
        mState = state;
        mApp.note(161, "FPIBTStatus", state);
    }

    // the thread connects the RFCOMM socket, then reads replies into the dispatch until the link ends
    synchronized void connect(final BluetoothDevice device)
    {
        // Closes any earlier socket and drops its thread before a new link starts.
        stop();
        setState(2);
        mThread = new Thread() {
            public void run() {
                try {
                    // Stored before connecting, so a stop during a slow connect can close the
                    // socket and abort it.
                    BluetoothSocket s = mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // A running discovery slows the RFCOMM connect, so it is cancelled first.
                    mAdapter.cancelDiscovery();
                    s.connect();
                    InputStream in = s.getInputStream();
                    // gfpBtSend writes to this stream, which is only set once the socket has
                    // connected.
                    mOut = s.getOutputStream();
                    setState(GfpInterface.STATE_CONNECTED);
                    byte[] b = new byte[1024];
                    int n;
                    // read returns -1 at end of stream, which ends the loop; a socket closed by
                    // stop throws instead, and the catch ends the loop the same way.
                    while ((n = in.read(b)) > 0)
                        mApp.gfpReceive(b, n);
                } catch (IOException e) {
                }
                synchronized (BluetoothService.this) {
                    // A thread that was replaced by a later connect, or dropped by stop, returns
                    // without touching the state.
                    if (mThread != this)
                        return;
                    mThread = null;
                    // Only a link that had reached the connected state reports a lost link; a
                    // failed connect simply falls back to 0.
                    if (mState == GfpInterface.STATE_CONNECTED)
                        mApp.note(160, "FPIGetError", -2); // link lost
                    setState(0);
                }
            }
        };
        mThread.start();
    }

    synchronized void stop()
    {
        if (mThread != null)
            mThread.interrupt(); // a read blocked on a pipe ends only so
        mThread = null;
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
        }
        mSocket = null;
        // Reports only a real change, so stopping an idle service posts no 161 message.
        if (mState != 0)
            setState(0);
    }

    /**
     * Packs the command through the app and writes it as one packet; a failed write is posted as
     * error -2 instead of being thrown.
     */
    public void gfpBtSend(byte cmd, byte p1, byte p2, byte p3, byte[] data)
    {
        try {
            mOut.write(mApp.pack(cmd, p1, p2, p3, data));
            mOut.flush();
        } catch (IOException e) {
            mApp.note(160, "FPIGetError", -2);
        }
    }
}
