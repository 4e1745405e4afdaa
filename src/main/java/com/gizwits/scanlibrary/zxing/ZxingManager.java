/*
 * Runs live QR scanning on a camera preview. The surface callback registered in onCreate triggers
 * onResume, which opens the camera through the CameraManager singleton, starts the preview and
 * requests a single frame. Each frame is decoded on a one-thread executor, and the outcome is
 * posted back to the UI thread. There a miss re-arms the one-shot callback for the next frame, and
 * a hit goes to the listener, which ends the loop. The camera field is shared between the UI
 * thread and those posted results. onCreate must run before onResume, onPause or onDestroy, since
 * it creates the CameraManager instance and the executor.
 */
package com.gizwits.scanlibrary.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.gizwits.scanlibrary.zxing.view.ViewfinderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 预览帧解码：surface 就绪后打开相机，逐帧解码直到识别出二维码
 */
public class ZxingManager {

    public interface OnResultListener {
        void OnResult(Result result, Bitmap bitmap);
    }

    private final Activity activity;
    private final SurfaceHolder holder;
    private OnResultListener listener;
    private ExecutorService decoder;
    /**
     * Set and cleared by the surface callbacks; onResume opens nothing until it is true.
     */
    private boolean hasSurface;
    // null while paused
    private Camera camera;

    public ZxingManager(Activity activity, ViewfinderView viewfinderView, SurfaceView surfaceView) {
        this.activity = activity;
        holder = surfaceView.getHolder();
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void onCreate() {
        // Must run before any CameraManager.get() call in this class, which would otherwise return
        // null.
        CameraManager.init();
        decoder = Executors.newSingleThreadExecutor();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                hasSurface = true;
                // The surface can arrive after the activity's own onResume has already returned
                // early for lack of one; this call opens the camera now.
                onResume();
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                hasSurface = false;
            }
        });
    }

    public void onResume() {
        // Prevents a second open: another surfaceCreated or activity resume while a camera is held
        // does nothing.
        if (!hasSurface || camera != null) return;
        try {
            camera = CameraManager.get().openDriver(holder);
            camera.startPreview();
            // One-shot: the callback fires for one frame only, so the decode loop advances only
            // when the result handler registers it again.
            camera.setOneShotPreviewCallback(preview);
        } catch (Exception e) {
            camera = null; // no camera or no permission yet: next onResume tries again
        }
    }

    public void onPause() {
        // Clearing the field first makes every decode result still pending fail the camera check
        // on the UI thread, so no callback is set on the released camera.
        camera = null;
        CameraManager.get().closeDriver();
    }

    public void onDestroy() {
        // Work already queued still runs, but no new frames are accepted.
        decoder.shutdown();
    }

    private final Camera.PreviewCallback preview = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera c) {
            // Read on the camera's callback thread before handing off, since the size tells the
            // decoder how the raw frame bytes are laid out.
            final Camera.Size size = c.getParameters().getPreviewSize();
            decoder.execute(new Runnable() {
                @Override
                public void run() {
                    // NV21: the luminance plane comes first
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                            size.width, size.height, 0, 0, size.width, size.height, false);
                    Result result = null;
                    try {
                        // A frame with no QR code throws a ReaderException, which leaves result
                        // null.
                        result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                    } catch (ReaderException e) {
                        // no code in this frame
                    }
                    final Result r = result;
                    // The greyscale thumbnail handed to the listener is rendered only on a hit,
                    // from the same luminance source.
                    final Bitmap b = r == null ? null : Bitmap.createBitmap(source.renderThumbnail(),
                            source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Identity check against the field: after onPause, or once another
                            // camera is open, c no longer matches and the result is dropped.
                            if (camera != c) return; // paused meanwhile
                            if (r == null) {
                                // Miss: ask for the next frame so the loop continues.
                                c.setOneShotPreviewCallback(preview);
                            } else {
                                // Hit: no callback is registered again, so scanning stops until
                                // the camera is reopened.
                                listener.OnResult(r, b);
                            }
                        }
                    });
                }
            });
        }
    };
}
