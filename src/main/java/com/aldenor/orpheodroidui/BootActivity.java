package com.aldenor.orpheodroidui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.loading.TriggeringPermissionActivity;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

/**
 * The launcher, and the screen every restart goes back to. It takes the launch features from
 * the intent (extras named after the fields of ApplicationIntentFeatures; a visioguide hides the
 * navigation bar by default), makes sure an application id and the server uris are saved (the
 * build's R.string.application_id and R.array.default_server_uris when none are), then goes on
 * to the permission and loading screens. With FORCE_SHOW_QRCODE (the debug screen's data scan,
 * the action bar's scan button) it first shows the QR code reader: the code read is the id of the
 * application to load, saved as a UART route switch saves it, and the flow starts over in a new task.
 */
public class BootActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * When true, the QR code reader is shown before any loading. It is read only from the launch
     * intent.
     */
    public static final String EXTRA_FORCE_SHOW_QRCODE = "FORCE_SHOW_QRCODE";
    public static final String EXTRA_HIDE_NAVIGATION_BAR = "hideNavigationBar";
    public static final String EXTRA_SHOULD_NOT_LOAD_APPLICATION_DATA = "shouldNotLoadApplicationData";

    /**
     * This code only has to match the one checked in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1246;

    private QRCodeReaderView qrCodeReaderView;
    /**
     * This is set once the camera is refused. Showing the permission dialog pauses and resumes
     * this screen, so without this flag every onResume would ask again.
     */
    private boolean cameraPermissionDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        ApplicationIntentFeatures features = ApplicationIntentFeatures.instance;
        // The extra wins when present. Without it, the shared features keep a value that is
        // already true, and a visioguide hides the bar by default.
        features.hideNavigationBar = launchIntent.getBooleanExtra(EXTRA_HIDE_NAVIGATION_BAR,
                features.hideNavigationBar || VisioguideManager.isVisioguide(this));
        // Without the extra, the value already held by the shared features stays.
        features.shouldNotLoadApplicationData = launchIntent.getBooleanExtra(EXTRA_SHOULD_NOT_LOAD_APPLICATION_DATA,
                features.shouldNotLoadApplicationData);

        IDataPersistence dataPersistence = new DataFilesPersistence(this);
        // Only an empty id is replaced by the build's id, so an id saved from a scan is kept
        // across restarts.
        if (TextUtils.isEmpty(dataPersistence.getApplicationId())) {
            AppId.saveApplicationID(this, getString(R.string.application_id));
        }
        // Likewise, the default server list is written only when none is saved.
        if (dataPersistence.getServerURIs().length == 0) {
            dataPersistence.saveServerURIs(getResources().getStringArray(R.array.default_server_uris));
        }

        // The defaults above are saved before this point, so they are in place for the scan path
        // too.
        if (launchIntent.getBooleanExtra(EXTRA_FORCE_SHOW_QRCODE, false)) {
            // The reader view and its layout are those of the tour QR code screen, with the
            // request to scan written under it.
            setTitle(R.string.title_boot);
            setContentView(R.layout.qrcode_layout);
            ViewGroup qrcodeLayout = findViewById(R.id.qrcode_layout);
            getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
            TextView askScan = new TextView(this);
            askScan.setText(R.string.loading_ask_scan_other_project);
            askScan.setTextColor(Color.WHITE);
            // These are raw pixels, not dp.
            askScan.setPadding(32, 32, 32, 32);
            qrcodeLayout.addView(askScan, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            qrCodeReaderView = findViewById(R.id.qrcode_qrdecoderview);
            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setBackCamera();
            // This screen stays up as the scan screen; onQRCodeRead carries the flow on from here.
            return;
        }
        startActivity(new Intent(this, TriggeringPermissionActivity.class));
        // Finishing takes the boot screen out of the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader exists only in scan mode.
        if (qrCodeReaderView != null) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                qrCodeReaderView.startCamera();
            } else if (!cameraPermissionDenied) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and started again in onResume.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as with an interrupted request, counts as a refusal.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            qrCodeReaderView.startCamera();
        } else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            cameraPermissionDenied = true;
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The camera is stopped so that no further reads fire, then the loading loads the
        // application of the code read.
        qrCodeReaderView.stopCamera();
        // The text read is saved as the application id as it is, without any check.
        AppId.saveApplicationID(this, text);
        ActivityUtils.startActivityClearTask(this, new Intent(this, TriggeringPermissionActivity.class));
        finish();
    }
}
