/*
 * Holds one Camera process-wide. init() replaces the shared instance and get() returns it.
 * openDriver opens the device and binds it to the preview surface on its first call, then returns
 * the same object on later calls. closeDriver releases the camera so the next openDriver opens it
 * again. The flash methods act on the currently open camera.
 */
package com.gizwits.scanlibrary.zxing.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机的打开、关闭和闪光灯
 */
public class CameraManager {

    private static CameraManager cameraManager;
    private Camera camera;

    public static void init() {
        cameraManager = new CameraManager();
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public Camera openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
        }
        return camera;
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void turnOn(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    public void turnOff(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    public boolean isFlashLightOn() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }
}
