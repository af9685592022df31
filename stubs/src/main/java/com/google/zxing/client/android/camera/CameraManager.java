/*
 * Stand-in for the camera manager that QRCodeReaderView bundles
 * (com.google.zxing.client.android.camera.CameraManager; the library is not on Maven Central):
 * opens the device camera (android.hardware.Camera) with a fixed 640x480 NV21 preview and hands
 * its preview frames to the preview callback. Focus stays as the camera sets it.
 */
package com.google.zxing.client.android.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

public class CameraManager {

    private static final String TAG = "CameraManager";
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private int previewCameraId = 0;
    private long autofocusIntervalMs;
    private final Point previewSize = new Point(PREVIEW_WIDTH, PREVIEW_HEIGHT);

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public synchronized void setPreviewCameraId(int cameraId) {
        previewCameraId = cameraId;
    }

    public synchronized void setAutofocusInterval(long intervalMs) {
        // This stub only stores the interval and never triggers autofocus, while the library
        // refocuses at this interval.
        autofocusIntervalMs = intervalMs;
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera when needed and starts its preview; a camera that cannot be opened (none,
     * in use, or no permission) leaves the preview off.
     */
    public synchronized void startPreview() {
        try {
            if (camera == null) {
                camera = Camera.open(previewCameraId);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                parameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera unavailable", e);
            release();
        }
    }

    public synchronized void stopPreview() {
        release();
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
