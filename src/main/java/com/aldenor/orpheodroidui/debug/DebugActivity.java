package com.aldenor.orpheodroidui.debug;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.lang.reflect.Method;

/**
 * @class DebugActivity
 *
 * Activité de debug
 */
public class DebugActivity extends NavigationViewActivity {

	/**
	 * Stored in BrateriaApplication.SHARED_PREF_FILE; true means analytics collection was turned off
	 * from this screen.
	 */
	private final static String SHARED_PREF_ANALYTICS_NO_TRACK = "SHARED_PREF_ANALYTICS_NO_TRACK";

	/** TextView d'affichage de version des données. */
	private TextView txtDataVersion = null;

	/**
	 * Initialiser de l'activité
	 * @param application Application (ou null si non encore chargé)
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void initActivity(Application application, Bundle savedInstanceState) {
		// Affichage du contenu
		setContentView(R.layout.activity_debug);

		// Récupération des vues
		txtDataVersion = findViewById(R.id.debug_txt_data_version);
		TextView txtAppVersion = findViewById(R.id.debug_txt_app_version);
		TextView txtFrameworkVersion = findViewById(R.id.debug_txt_framework_version);
		TextView txtPhoneModel = findViewById(R.id.debug_txt_phone_model);
		TextView txtOsVersion = findViewById(R.id.debug_txt_os_version);
		TextView btnForceStop = findViewById(R.id.debug_btn_force_stop);
		TextView settingBtn = findViewById(R.id.settings_btn);
		TextView serviceBtn = findViewById(R.id.service_btn);

		btnForceStop.setOnClickListener(this::forceStop);

		// Définition du clic sur le bouton de scan de nouvelles données
		TextView dataScanButton = findViewById(R.id.debug_btn_data_scan);
		dataScanButton.setOnClickListener(v -> startScanActivity(v));
		if (!VisioguideManager.isVisioguide(this)) {
			settingBtn.setVisibility(View.GONE);
			serviceBtn.setVisibility(View.GONE);
		} else {
			// Launches another package's activity by action name; no_autorun is an extra read by
			// that activity.
			Intent intent = new Intent("fr.brateria.emm.init.MainActivity");
			intent.putExtra("no_autorun", true);

			settingBtn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
			serviceBtn.setOnClickListener(v -> startActivity(intent));
		}

		findViewById(R.id.kill_btn).setOnClickListener(v -> {
			// Deliberate uncaught exception, used to test crash handling.
			throw new RuntimeException("Manual crash");
		});

		findViewById(R.id.debug_btn_logcat).setOnClickListener(v -> {
			Intent i = new Intent(DebugActivity.this, LogcatActivity.class);
			startActivity(i);
		});

		findViewById(R.id.uart_debug).setOnClickListener(v -> {
			Intent i = new Intent(DebugActivity.this, UartDebugActivity.class);
			startActivity(i);
		});

		findViewById(R.id.clear_data).setOnClickListener(this::onClearDataClicked);

		// Affichage de versions
		txtAppVersion.setText(getAppVersion());
		txtFrameworkVersion.setText(getFrameworkVersion());
		txtPhoneModel.setText(getPhoneModel());
		txtOsVersion.setText(Build.VERSION.RELEASE);
		// Récupération de la version des données
		initDataVersion();

		CheckBox cbDebugFont = findViewById(R.id.debug_check_debug_font);
		// These flags live in static fields, so they last only as long as the process and are not
		// persisted.
		cbDebugFont.setChecked(BrateriaApplication.isDebugFontEnabled);
		cbDebugFont.setOnCheckedChangeListener((buttonView, isChecked) -> {
			BrateriaApplication.isDebugFontEnabled = isChecked;
		});

		CheckBox cbDebugGps = findViewById(R.id.debug_check_debug_gps);
		cbDebugGps.setChecked(BrateriaApplication.isDebugGpsEnabled);
		cbDebugGps.setOnCheckedChangeListener((buttonView, isChecked) -> {
			BrateriaApplication.isDebugGpsEnabled = isChecked;
		});

		CheckBox cbDisableAnalytics = findViewById(R.id.debug_check_disable_analytics);
		cbDisableAnalytics.setChecked(isAnalyticsDisabled(this));
		cbDisableAnalytics.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Writes the preference and toggles Firebase collection at once, so the checkbox and
			// the live state stay aligned.
			disabledAnalytics(isChecked);
		});

		// Paramétrage de l'actionBar
		actionBar.setTitle("");
		actionBar.displayHome(false);
		actionBar.displayClose(true);
		// Debug mode is disabled in the action bar so it cannot be reopened from inside this
		// screen.
		actionBar.disableDebugMode();
	}

	/**
	 * Update de l'affichage de la flèche en mode debug
	 */
	@Override
	protected void updateBackButtonVisibility() {
		// Pas de flèche en mode debug
		actionBar.displayBack(false);
	}

	/**
	 * Initialiser la zone d'affichage de version des données
	 */
	private void initDataVersion() {
		// Récupération de l'application
		Application application = TourMLManager.getInstance().getCurrentApplication();

		// Renseignement de |inconnue| par défaut
		if (application == null) {
			txtDataVersion.setText(R.string.debug_unknown);
			return;
		}

		// Affichage de la valeur du dernier modified
		txtDataVersion.setText(application.getLastModified());
	}

	/**
	 * Récupérer et retourner la version du framework
	 * @return String
	 */
	private String getFrameworkVersion() {
		return "";
	}

	/**
	 * Récupérer et retourner la version de l'app
	 * @return String
	 */
	private String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return getString(R.string.debug_unknown);
		}
	}

	/**
	 * Récupérer et retourner les informations sur le téléphone (marque/modèle)
	 * @return String
	 */
	private String getPhoneModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids a duplicated brand, e.g. manufacturer "Google" and model "Google Pixel" give
		// "Google Pixel", not "Google Google Pixel".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	private void startScanActivity(View v) {
		Intent intent = new Intent(this, BootActivity.class);
		intent.putExtra("FORCE_SHOW_QRCODE", true);
		startActivity(intent);
		// This screen is closed so that returning from the boot flow does not land back here.
		finish();
	}

	public static boolean isAnalyticsDisabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(SHARED_PREF_ANALYTICS_NO_TRACK, false);
	}

	private void disabledAnalytics(boolean disabled ){
		SharedPreferences prefs = getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(SHARED_PREF_ANALYTICS_NO_TRACK, disabled).apply();
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(!disabled);

	}

	private void forceStop(View v) {
		// The status bar is re-enabled only on visioguide builds whose resources disable it;
		// elsewhere nothing was disabled to undo.
		if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_status_bar)) {
			// Réactivation de la barre de statut via l'API cachée
			try {
				Object statusBarService = getSystemService("statusbar");
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				Method disableMethod = statusbarManager.getMethod("disable", int.class);
				disableMethod.setAccessible(true);
				// Passing 0 to StatusBarManager.disable clears every disable flag; any reflection
				// failure is logged and the exit still proceeds.
				disableMethod.invoke(statusBarService, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// stopLockTask throws if the task is not pinned, so the failure is swallowed to still
			// reach moveTaskToBack.
			stopLockTask();
		} catch (Exception e) {
			e.printStackTrace();

		}
		// The task is sent to the background rather than finished, so the process keeps running.
		moveTaskToBack(true);
	}

	private void onClearDataClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(R.string.alert_confirm_clear_data);
		builder.setPositiveButton(R.string.ui_yes, (dialog, which) -> {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// clearApplicationUserData wipes all app data and kills the process, so nothing
				// after it in this app runs.
				am.clearApplicationUserData();
		});
		builder.setNegativeButton(R.string.ui_no, null);
		builder.create().show();
	}
}
