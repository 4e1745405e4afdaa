/*
 * Converts between byte arrays and hexadecimal text, two characters per byte.
 */
package com.zenvozo.verify;

public class DataTrans
{
    public byte[] hexStringToBytes(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public String bytesToHexString(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x));
        return s.toString();
    }
}
