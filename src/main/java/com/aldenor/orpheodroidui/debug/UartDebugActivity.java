/*
 * initActivity builds the console layout, then creates and starts a UartReceiver that reports to a
 * ConsoleCallback, and onDestroy stops that receiver. Each callback method turns its event into
 * text and passes it to log, which stamps the time and appends one line to the console. The sync
 * filter is applied inside the callback by reading the checkbox on each frame, so ticking or
 * unticking it acts from the next frame on.
 */
package com.aldenor.orpheodroidui.debug;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fr.brateria.uartreceiver.UartReceiver;

/**
 * @class UartDebugActivity
 *
 * Console of the UART receiver: each event it reports is written as a line. Synchro frames come
 * many times a second, so they are written only while the sync box is checked.
 */
public class UartDebugActivity extends NavigationViewActivity {

	/** TextView d'affichage des événements. */
	private TextView console;

	private CheckBox syncCheckBox;

	private UartReceiver uartReceiver;

	/**
	 * There is one formatter per activity. Locale.US keeps its digits ASCII, so a line reads, for
	 * example, "14:03:07.042 connected".
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	@Override
	protected void initActivity(Application application, Bundle savedInstanceState) {
		setContentView(R.layout.debug_uart);

		console = findViewById(R.id.debug_uart_console);
		// The console only ever receives appended lines, and ScrollingMovementMethod lets the user
		// scroll back through them.
		console.setMovementMethod(new ScrollingMovementMethod());
		syncCheckBox = findViewById(R.id.debug_uart_sync_checkbox);

		actionBar.setTitle(getString(R.string.title_uart_debug));
		actionBar.displayHome(false);

		// The receiver is started only after the console and checkbox are bound, because its
		// callbacks write to the console and read the checkbox.
		uartReceiver = new UartReceiver(this, new ConsoleCallback(), getResources().getBoolean(R.bool.uart_bind_service));
		uartReceiver.start();
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only when initActivity ran.
		if (uartReceiver != null) {
			uartReceiver.stop();
		}
		super.onDestroy();
	}

	/**
	 * Each event becomes one newline-terminated line: the current time, a space, then the event
	 * text.
	 */
	private void log(String event) {
		console.append(timeFormat.format(new Date()) + " " + event + "\n");
	}

	/**
	 * Writes every UART event on the console.
	 */
	private class ConsoleCallback implements UartReceiver.UartCallback {

		@Override
		public void onConnected() {
			log("connected");
		}

		@Override
		public void onDisconnected() {
			log("disconnected");
		}

		@Override
		public void onPlay(int group, int trackNumber) {
			log("play group=" + group + " track=" + trackNumber);
		}

		@Override
		public void onStop(int group, int trackNumber) {
			log("stop group=" + group + " track=" + trackNumber);
		}

		@Override
		public void onSync(int group, int trackNumber, long timeCode, long timestamp) {
			if (syncCheckBox.isChecked()) {
				// The timecode is written with an ms suffix. The timestamp argument is not
				// written.
				log("sync group=" + group + " track=" + trackNumber + " timecode=" + timeCode + "ms");
			}
		}

		@Override
		public void onForceRoute(int group, int routeId) {
			log("force route group=" + group + " route=" + routeId);
		}

		@Override
		public void onAlarmStart(int group) {
			log("alarm start group=" + group);
		}

		@Override
		public void onAlarmStop(int group) {
			log("alarm stop group=" + group);
		}

		@Override
		public void onBeep(int group) {
			log("beep group=" + group);
		}

		@Override
		public void onTurnOff(int group) {
			log("turn off group=" + group);
		}

		@Override
		public void onJackConnected() {
			log("jack connected");
		}

		@Override
		public void onJackDisconnected() {
			log("jack disconnected");
		}

		@Override
		public void onBarrelJackConnected() {
			log("barrel jack connected");
		}

		@Override
		public void onBarrelJackDisconnected() {
			log("barrel jack disconnected");
		}
	}
}
