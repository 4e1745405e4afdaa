package com.zenvozo.verify;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import java.util.Arrays;

/* Stand-in for FTDI's FT311 UART accessory interface (FT311UARTInterface of FTDI's Android sample), with the
   fingerprint reader (GfpReaderStandIn) behind the accessory: what is sent is answered into the read buffer. */
public class FT311UARTInterface
{
    public boolean accessory_attached = false;
    private final UsbManager usb;
    private final GfpReaderStandIn reader = new GfpReaderStandIn();
    private byte[] rx = new byte[0];

    public FT311UARTInterface(Context context, SharedPreferences sharePrefSettings)
    {
        usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // 0: accessory opened now, 1: already open, 2: none with permission
    public int ResumeAccessory()
    {
        if (accessory_attached)
            return 1;
        UsbAccessory[] list = usb.getAccessoryList();
        accessory_attached = list != null && usb.hasPermission(list[0]);
        return accessory_attached ? 0 : 2;
    }

    public synchronized byte SendData(int numBytes, byte[] buffer)
    {
        if (!accessory_attached)
            return 1;
        // Answered at once here; FTDI's interface writes to the accessory and a read thread fills
        // the buffer.
        byte[] r = reader.answer(Arrays.copyOf(buffer, numBytes));
        int n = rx.length;
        rx = Arrays.copyOf(rx, n + r.length);
        System.arraycopy(r, 0, rx, n, r.length);
        return 0;
    }

    public synchronized byte ReadData(int numBytes, byte[] buffer, int[] actualNumBytes)
    {
        int n = actualNumBytes[0] = Math.min(numBytes, rx.length);
        System.arraycopy(rx, 0, buffer, 0, n);
        rx = Arrays.copyOfRange(rx, n, rx.length);
        return 0;
    }

    public void DestroyAccessory(boolean bConfiged)
    {
        accessory_attached = false;
    }
}
