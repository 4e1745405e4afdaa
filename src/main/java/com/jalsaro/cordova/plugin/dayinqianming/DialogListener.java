/*
 * Two-value callback; WritePadDialog passes the pad bitmap, then the cropped strokes.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

public interface DialogListener {
    void refreshActivity(Object object, Object markObject);
}
