package com.aldenor.orpheodroidui.tours.qrcode;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

/**
 * Scans a tour QR code to unlock and open its tour. The scanner is the fragment named by
 * R.string.fragment_tours_qrcode, shown in the qrcode_layout frame; the intent extras (e.g. the
 * expected "tour_qrcode") become its arguments.
 */
public class TourQRCodeActivity extends NavigationViewActivity {

    /** Preferences file holding, per tour id, the QR code that unlocked the tour. */
    public static final String SHARED_PREF_FILE_TOUR_QRCODE = "SHARED_PREF_FILE_TOUR_QRCODE";

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {
        setContentView(R.layout.qrcode_layout);
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        // Only on first creation: after recreation the fragment manager restores the scanner and
        // its arguments, which a new one would replace.
        if (savedInstanceState == null) {
            // The cast fails if the named class is not a Fragment.
            Fragment fragment = (Fragment) ClassUtils.newInstanceFromClassName(getString(R.string.fragment_tours_qrcode));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.qrcode_layout, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so each return to the scanner counts as a screen view.
        AnalyticsManager.sendScreenView(this, getResources().getString(R.string.analytics_screen_qrcode), this.getClass().getSimpleName());
    }
}
