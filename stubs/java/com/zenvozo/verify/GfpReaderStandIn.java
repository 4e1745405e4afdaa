package com.zenvozo.verify;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/* Stand-in for the zjwellcom fingerprint reader device: answers each command packet
   55 AA cmd p1 p2 p3 lenHi lenLo data.. sum with a reply packet (cmd, p2, p3 echoed, status in p1, data).
   A finger with a whorl of ridges lies on its sensor. */
public class GfpReaderStandIn
{
    static final int W = 256, H = 240; // 256x240, not 256x360: 61440 bytes fit the 16-bit length field
    boolean finger = true;
    String sn = "", btName = "zjwellcom";
    int sleepTime;
    final byte[][] tpt = new byte[256][];

    public byte[] answer(byte[] q)
    {
        int p2 = q[4] & 0xFF, st = 0;
        byte[] in = Arrays.copyOfRange(q, 8, q.length - 1), d = {};
        switch (q[2] & 0xFF) {
            case 0xB0: d = "GFP V3.0 stand-in".getBytes(); break;
            case 0xB1: d = sn.getBytes(); break;
            case 0xB2: sn = new String(in); break;
            case 0xB3: d = image(); break;
            case 0xB4: d = feature(); break;
            case 0xB5: d = tpt[p2] = feature(); break; // enrols the finger at index p2
            case 0xB6: st = search() < 0 ? 1 : 0; break;
            case 0xB7: st = search(); break;
            case 0xB8: st = finger ? 0 : 1; break;
            case 0xBB: for (byte[] t : tpt) if (t != null) st++; break;
            case 0xBC: st = tpt[p2] == null ? 1 : 0; tpt[p2] = null; break;
            case 0xBD: btName = new String(in, 3, in[2]); break;
            case 0xBE: sleepTime = q[3]; break;
            default: st = 1;
        }
        byte[] r = Arrays.copyOf(new byte[] {0x55, (byte) 0xAA, q[2], (byte) st, q[4], q[5],
                (byte) (d.length >> 8), (byte) d.length}, d.length + 9);
        System.arraycopy(d, 0, r, 8, d.length);
        for (int i = 0; i < r.length - 1; i++)
            r[r.length - 1] += r[i];
        return r;
    }

    // serves the command stream in, replies to out, on a thread of its own that lives as long as the link
    public void join(final InputStream in, final OutputStream out)
    {
        Thread t = new Thread() {
            public void run() {
                DataInputStream s = new DataInputStream(in);
                try {
                    while (true) {
                        byte[] q = new byte[8];
                        s.readFully(q);
                        q = Arrays.copyOf(q, 9 + ((q[6] & 0xFF) << 8 | q[7] & 0xFF));
                        s.readFully(q, 8, q.length - 8);
                        out.write(answer(q));
                        out.flush(); // wakes a pipe reader at once
                    }
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    byte[] image()
    {
        byte[] b = new byte[W * H];
        for (int i = 0; i < b.length; i++) {
            int x = i % W - W / 2, y = i / W - H / 2;
            b[i] = (byte) (128 + 127 * Math.sin(Math.hypot(x, 1.3 * y) / 2.5 + Math.atan2(y, x)));
        }
        return b;
    }

    // mean grey of each of 16x16 blocks of 16x15 pixels
    byte[] feature()
    {
        byte[] img = image(), f = new byte[256];
        int[] s = new int[256];
        for (int i = 0; i < img.length; i++)
            s[i / W / 15 * 16 + i % W / 16] += img[i] & 0xFF;
        for (int k = 0; k < 256; k++)
            f[k] = (byte) (s[k] / 240);
        return f;
    }

    // index of the first kept template that the finger matches (60% equal bytes), -1 when none
    int search()
    {
        byte[] f = feature();
        for (int i = 0; i < tpt.length; i++) {
            int eq = 0;
            for (int k = 0; tpt[i] != null && k < 256; k++)
                eq += tpt[i][k] == f[k] ? 1 : 0;
            if (eq * 100 >= 256 * 60)
                return i;
        }
        return -1;
    }
}
