/*
 * Streams the device's logcat output into a scrolling text view, keeping only lines that contain a
 * filter string. startProcess replaces any running reader with a background thread that runs
 * "logcat -v time" and appends matching lines to the shared pendingLogs string, while
 * updateRunnable on the main thread flushes that string into the view once per second. stopProcess
 * is called on pause and before each restart; it interrupts the reader and cancels the periodic
 * flush. The screen opens with the filter set to "trigger".
 */
package com.aldenor.orpheodroidui.debug;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * @class LogcatActivity
 *
 * Activité d'affichage du logcat
 */
public class LogcatActivity extends NavigationViewActivity {

	/** TextView d'affichage des logs. */
	private TextView textView = null;

	/**
	 * Lowercased, and compared against each lowercased line, so matching ignores case; an empty
	 * filter matches every line.
	 */
	private String filter;

	private boolean autoScroll = true;

	/**
	 * Filled by the reader thread and emptied by updateView, startProcess and stopProcess.
	 */
	private String pendingLogs = "";

	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms until stopProcess removes it from the handler.
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateView();
			handler.postDelayed(this, 1000);
		}
	};

	private Thread readThread;

	private boolean hideTags = true;


	/**
	 * Initialiser de l'activité
	 *
	 * @param application         Application (ou null si non encore chargé)
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void initActivity(Application application, Bundle savedInstanceState) {
		// Affichage du contenu
		setContentView(R.layout.logcat);

		// Récupération des vues
		textView = findViewById(R.id.logcat_textview);
		textView.setMovementMethod(new ScrollingMovementMethod());
		final TextView filterEd = findViewById(R.id.logcat_filter);

		final View applyButton = findViewById(R.id.logcat_apply);
		applyButton.setOnClickListener(v -> {
			filter = filterEd.getText().toString().toLowerCase();
			startProcess();
		});

		filterEd.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				applyButton.performClick();
			}
			return false;
		});

		final CheckBox hideTagsCheckBox = findViewById(R.id.logcat_hide_tags);
		hideTags = hideTagsCheckBox.isChecked();
		hideTagsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			hideTags = isChecked;
		});

		final CheckBox autoScrollCheckBox = findViewById(R.id.logcat_auto_scroll);
		autoScroll = autoScrollCheckBox.isChecked();
		autoScrollCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			autoScroll = isChecked;
		});

		// Touching the log turns auto-scroll off so the user can scroll back; returning false
		// still lets the scrolling movement method handle the touch.
		textView.setOnTouchListener((v, event) -> {
			autoScrollCheckBox.setChecked(false);
			return false;
		});

		filterEd.setText("trigger");
		applyButton.performClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// onResume does not restart reading, so after a pause the log stays frozen until Apply is
		// pressed again.
		stopProcess();
		super.onPause();
	}

	private synchronized void startProcess() {
		stopProcess();
		textView.setText("");

		readThread = new Thread() {

			private boolean running = true;

			@Override
			public void interrupt() {
				super.interrupt();
				// readLine blocks, so the loop only sees this flag once the next log line arrives.
				running = false;
			}

			@Override
			public void run() {
				Process process = null;
				try {
					pendingLogs = "";
					process = Runtime.getRuntime().exec("logcat -v time");
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

					// Lecture des lignes du logcat jusqu'à l'arrêt du thread
					String line;
					while (running && (line = bufferedReader.readLine()) != null) {
						if (line.toLowerCase().contains(filter)) {
							if (hideTags) {
								// Strips from the first "/" to the next ":", e.g. "01-02
								// 10:00:00.000 D/Tag( 12): msg" becomes "01-02 10:00:00.000 D
								// msg".
								line = line.replaceAll("/[^:]*:", "");
							}
							pendingLogs += "\n" + line;
						}
					}
				} catch (IOException e) {
					runOnUiThread(() -> Toast.makeText(LogcatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show());
				}

				if (process != null) {
					process.destroy();
				}
			}
		};
		readThread.start();

		// Flushes at once and schedules the next one-second tick.
		updateRunnable.run();
	}

	private synchronized void stopProcess() {
		if(readThread != null) {
			pendingLogs = "";
			readThread.interrupt();
			handler.removeCallbacks(updateRunnable);
			readThread = null;
		}
	}

	private void updateView() {
		textView.append(pendingLogs);
		pendingLogs = "";
		if (autoScroll && textView.getLayout() != null) {
			// Bottom of the last line minus view height: 3000 px of text in an 800 px view scrolls
			// to 2200; shorter text scrolls to 0.
			int scrolly = textView.getLayout().getLineTop(textView.getLineCount()) -
												textView.getHeight();

			if (scrolly > 0) {
				textView.scrollTo(0, scrolly);
			} else {
				textView.scrollTo(0, 0);
			}
		}
	}

}
