package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.loading.TriggeringPermissionActivity;
import com.aldenor.orpheodroidui.managers.VisioguideManager;

/**
 * The launcher, and the screen every restart goes back to. It takes the launch features from
 * the intent (extras named after the fields of ApplicationIntentFeatures; a visioguide hides the
 * navigation bar by default), makes sure an application id and the server uris are saved (the
 * build's R.string.application_id and R.array.default_server_uris when none are), then goes on
 * to the permission and loading screens. With FORCE_SHOW_QRCODE (the debug screen's data scan,
 * the action bar's scan button) the flow starts over in a new task.
 */
public class BootActivity extends Activity {

    public static final String EXTRA_FORCE_SHOW_QRCODE = "FORCE_SHOW_QRCODE";
    public static final String EXTRA_HIDE_NAVIGATION_BAR = "hideNavigationBar";
    public static final String EXTRA_SHOULD_NOT_LOAD_APPLICATION_DATA = "shouldNotLoadApplicationData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        ApplicationIntentFeatures features = ApplicationIntentFeatures.instance;
        features.hideNavigationBar = launchIntent.getBooleanExtra(EXTRA_HIDE_NAVIGATION_BAR,
                features.hideNavigationBar || VisioguideManager.isVisioguide(this));
        features.shouldNotLoadApplicationData = launchIntent.getBooleanExtra(EXTRA_SHOULD_NOT_LOAD_APPLICATION_DATA,
                features.shouldNotLoadApplicationData);

        IDataPersistence dataPersistence = new DataFilesPersistence(this);
        if (TextUtils.isEmpty(dataPersistence.getApplicationId())) {
            AppId.saveApplicationID(this, getString(R.string.application_id));
        }
        if (dataPersistence.getServerURIs().length == 0) {
            dataPersistence.saveServerURIs(getResources().getStringArray(R.array.default_server_uris));
        }

        Intent next = new Intent(this, TriggeringPermissionActivity.class);
        if (launchIntent.getBooleanExtra(EXTRA_FORCE_SHOW_QRCODE, false)) {
            ActivityUtils.startActivityClearTask(this, next);
        } else {
            startActivity(next);
        }
        finish();
    }
}
