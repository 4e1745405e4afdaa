/*
 * Front end of the reader protocol. It opens Bluetooth through BluetoothService and a USB
 * accessory through FT311UARTInterface, packs commands with GfpVerifyWell, and runs the local
 * match and template helpers by turning byte arrays into hex strings. Replies from both links
 * enter gfpReceive, which frames packets in one shared buffer under the object lock and passes
 * each packet that passes the checksum to reply, which posts it to the Handler. A 256-byte 0xA5
 * reply starts a set of three features: reply requests each next one over whichever link is live,
 * then merges the three into one template before anything is posted.
 */
package com.zenvozo.verify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import java.util.Arrays;

public class GfpAlgorithmApp
{
    // Bundle key of each reply tag 176 (0xB0) .. 190 (0xBE); 176 and 177 carry a String
    private static final String[] KEYS = {"FPIGetDevVer", "FPIGetDevSN", "FPISetDevSN", null, null, null,
            "FPIDevVerify", "FPISearchMatch", "FPICheckFinger", null, null, "FPIGetTPTCnt", "FPIDeleteTPT",
            "FPISetBtName", "FPISetSleepTime"};

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothService mBtService;
    public FT311UARTInterface uartInterface;
    public DataTrans CDataTrans = new DataTrans();
    public GfpVerifyWell mGfpVerifyIntf = new GfpVerifyWell();
    private final Handler mHandler;
    /**
     * Reassembly buffer: bytes that do not yet form a whole packet stay at its start, and rxLen
     * counts them.
     */
    private final byte[] rx = new byte[70000];
    private int rxLen;
    /**
     * Features gathered for one app-made template; between replies nFtr stays at 0, 1 or 2.
     */
    private final byte[][] ftr = new byte[3][];
    private int nFtr;

    public GfpAlgorithmApp(Context context, Handler handler)
    {
        mHandler = handler;
        uartInterface = new FT311UARTInterface(context, context.getSharedPreferences("UARTLBPref", Context.MODE_PRIVATE));
    }

    public boolean gfpOpenBT()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        // Requests enabling without waiting for it; the service is created either way.
        adapter.enable();
        mBtService = new BluetoothService(this, adapter);
        mBluetoothAdapter = adapter;
        return true;
    }

    public int gfpConnectBT(String address)
    {
        // Searches bonded devices only, matching either the name or the address. The first match
        // gets a connect and the method returns 0; the link then completes on the service's
        // thread. If nothing matches, it returns -1.
        for (BluetoothDevice d : mBluetoothAdapter.getBondedDevices())
            if (address.equals(d.getName()) || address.equals(d.getAddress())) {
                mBtService.connect(d);
                return 0;
            }
        return -1;
    }

    public void gfpDisconnectBT()
    {
        mBtService.stop();
    }

    public void gfpCloseBT()
    {
        mBtService.stop();
        // With the adapter cleared, reply sends its feature requests over USB.
        mBluetoothAdapter = null;
    }

    public void gfpExit()
    {
        if (mBtService != null)
            mBtService.stop();
        uartInterface.DestroyAccessory(true);
    }

    public void gfpOnResume()
    {
        // On a nonzero result no polling thread is started.
        if (uartInterface.ResumeAccessory() != 0)
            return;
        new Thread() { // polls the accessory while it is open
            public void run() {
                byte[] b = new byte[4096];
                int[] n = new int[1];
                while (uartInterface.accessory_attached) {
                    uartInterface.ReadData(b.length, b, n);
                    // When nothing was read, the loop sleeps 10 ms so it does not spin while the
                    // accessory stays attached.
                    if (n[0] > 0)
                        gfpReceive(b, n[0]);
                    else try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    byte[] pack(byte cmd, byte p1, byte p2, byte p3, byte[] data)
    {
        // A null payload is packed with length 0.
        return mGfpVerifyIntf.FPPackData(cmd, p1, p2, p3, data, data == null ? 0 : data.length);
    }

    public void gfpFtdiSend(byte cmd, byte p1, byte p2, byte p3, byte[] data)
    {
        byte[] p = pack(cmd, p1, p2, p3, data);
        uartInterface.SendData(p.length, p);
    }

    private String hex(byte[] b)
    {
        return CDataTrans.bytesToHexString(b);
    }

    public int gfpOneMatch(byte[] a, byte[] b)
    {
        return mGfpVerifyIntf.FPOneMatch(hex(a), hex(b), 60); // 60: least score (% equal bytes) of a match
    }

    public int gfpSearchMatch(int count, byte[] tpt, byte[] ftr, int[] mi)
    {
        return mGfpVerifyIntf.FPSearchMatch(count, hex(tpt), hex(ftr), mi);
    }

    public byte[] gfpGetTemplate(byte[] a, byte[] b, byte[] c)
    {
        return CDataTrans.hexStringToBytes(mGfpVerifyIntf.FPGetTemplate(hex(a), hex(b), hex(c)));
    }

    void note(int what, String key, int value)
    {
        // The value travels in the message's data Bundle under key; the code uses 160 for errors
        // and 161 for the Bluetooth state.
        Message m = mHandler.obtainMessage(what);
        m.getData().putInt(key, value);
        mHandler.sendMessage(m);
    }

    // the one reply path of Bluetooth and USB: reassembles packets from the byte stream
    synchronized void gfpReceive(byte[] b, int n)
    {
        // Appends the new chunk after the rxLen bytes already waiting.
        System.arraycopy(b, 0, rx, rxLen, n);
        rxLen += n;
        // Replies carry their data from offset 8, so fewer than 8 bytes cannot hold a full header.
        while (rxLen >= 8) {
            int len = mGfpVerifyIntf.FPGetDataLen(rx);
            // A negative length means the buffer does not start with a valid header. The loop
            // drops one byte and retries, so it resynchronises on the next header.
            if (len < 0) {
                System.arraycopy(rx, 1, rx, 0, --rxLen);
                continue;
            }
            // An incomplete packet stays buffered until later chunks complete it.
            if (rxLen < len)
                return;
            byte[] p = Arrays.copyOf(rx, len);
            // Moves the rest to the front; for example, rxLen 20 with a 12-byte packet leaves 8
            // bytes for the next pass.
            System.arraycopy(rx, len, rx, 0, rxLen -= len);
            // The packet's last byte must equal FPCheckSum(p, 0, len - 1); a mismatch posts error
            // -1 and drops the packet.
            if (mGfpVerifyIntf.FPCheckSum(p, 0, len - 1) != p[len - 1])
                note(160, "FPIGetError", -1);
            else
                reply(p);
        }
    }

    private void reply(byte[] p)
    {
        // The reply code at offset 5 becomes the message's what; the data lies between the 8-byte
        // header and the final checksum byte.
        int what = p[5] & 0xFF;
        byte[] d = Arrays.copyOfRange(p, 8, p.length - 1);
        if (what == 0xA5 && d.length == 256) { // a feature for an app-made template: three, then merge
            ftr[nFtr++] = d;
            // With fewer than three features, it asks for another with the same request and posts
            // nothing yet.
            if (nFtr < 3) {
                if (mBluetoothAdapter != null && mBtService.mState == GfpInterface.STATE_CONNECTED) // else the request goes back over USB
                    mBtService.gfpBtSend((byte) 0xB4, (byte) 15, (byte) 0, (byte) 0xA5, null);
                else
                    gfpFtdiSend((byte) 0xB4, (byte) 15, (byte) 0, (byte) 0xA5, null);
                return;
            }
            // Resets before merging so the next template starts a fresh set of three.
            nFtr = 0;
            d = gfpGetTemplate(ftr[0], ftr[1], ftr[2]);
        }
        // arg1 carries the data length and obj the data itself, which is the merged template in
        // the case above.
        Message m = mHandler.obtainMessage(what, d.length, 0, d);
        // Codes 176 to 190 index KEYS; other codes, or null entries, carry only arg1 and obj. For
        // example, 183 gives KEYS[7], FPISearchMatch.
        String key = what >= 176 && what <= 190 ? KEYS[what - 176] : null;
        // 176 and 177 post the data as text. Other keyed replies post the status byte at offset 3,
        // sign-extended, so 0xFF arrives as -1.
        if (key != null && what < 178)
            m.getData().putString(key, new String(d));
        else if (key != null)
            m.getData().putInt(key, p[3]);
        mHandler.sendMessage(m);
    }
}
