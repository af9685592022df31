package com.aldenor.orpheodroidui.stop.alarm;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;

/**
 * Full-screen alarm of the guide, opened by an alarm stop, a BLE alarm beacon or the UART
 * receiver. It keeps the screen on and loops the alarm sound while it is shown; a tap or Back
 * dismisses it and re-arms the BLE alarm.
 */
public class AlarmActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_alarm);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same translated text is used as the title and the description.
        String text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "stop_alarm_title");
        setTitle(text);
        TextView description = findViewById(R.id.stop_alarm_txt_description);
        description.setText(text);

        findViewById(android.R.id.content).setOnClickListener(v -> dismiss());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null when the sound cannot be played on this device; the alarm still shows.
        mediaPlayer = MediaPlayer.create(this, R.raw.beep_alarm);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void dismiss() {
        // The BLE trigger is reset before finishing, so the next alarm beacon can open this
        // activity again.
        AlarmBleReceiver.getInstance().resetTrigger();
        finish();
    }
}
