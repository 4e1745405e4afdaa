/*
 * Plain holder pairing a numeric result code with a result string, with a getter and setter for
 * each.
 */
package com.gizwits.scanlibrary.zxing.bean;

public class ScanResult {

    private int resultCode;
    private String result;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
