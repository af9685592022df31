/*
 * Stand-in for QRCodeReaderView (com.dlazaro66.qrcodereaderview.QRCodeReaderView; not on Maven
 * Central): a camera view that decodes QR codes with ZXing core from the camera's preview frames
 * (NV21 at the camera manager's preview size) and reports each code read to its listener, with
 * the code's points in view coordinates. The camera is the device: under Robolectric the host
 * feeds frames through the camera's preview callback. The preview itself is not drawn: the view
 * shows black.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeReaderView extends View implements Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private final CameraManager mCameraManager = new CameraManager();
    private OnQRCodeReadListener onQRCodeReadListener;
    private boolean qrDecodingEnabled = true;

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mCameraManager.setPreviewCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        onQRCodeReadListener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        qrDecodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        mCameraManager.setAutofocusInterval(intervalMs);
    }

    public void setBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraManager.setPreviewCameraId(id);
                return;
            }
        }
    }

    public void startCamera() {
        mCameraManager.startPreview();
    }

    public void stopCamera() {
        mCameraManager.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!qrDecodingEnabled || onQRCodeReadListener == null || data == null) {
            return;
        }
        Point size = mCameraManager.getPreviewSize();
        if (data.length < size.x * size.y) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.x, size.y, 0, 0, size.x, size.y, false);
        Result result;
        try {
            result = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code in this frame.
            return;
        } finally {
            qrCodeReader.reset();
        }
        onQRCodeReadListener.onQRCodeRead(result.getText(), toViewPoints(result.getResultPoints(), size));
    }

    private PointF[] toViewPoints(ResultPoint[] resultPoints, Point previewSize) {
        if (resultPoints == null) {
            return new PointF[0];
        }
        float scaleX = getWidth() / (float) previewSize.x;
        float scaleY = getHeight() / (float) previewSize.y;
        PointF[] points = new PointF[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            points[i] = new PointF(resultPoints[i].getX() * scaleX, resultPoints[i].getY() * scaleY);
        }
        return points;
    }
}
