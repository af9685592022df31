/*
 * Switches audio output between earpiece, wired headset and loudspeaker. It sets the AudioManager
 * mode and speakerphone flag, reports the wired headset and headphone devices as available or
 * unavailable, and forces media routing, reaching the hidden android.media.AudioSystem class by
 * reflection. All three public entry points go through the synchronized setupAudioOutput, which
 * releases any held proximity wake lock as its last step. forceUseEarpiece takes a new lock only
 * after that call, so the lock is held until the next route change. Reflection failures are logged
 * and never reach the caller.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioOutputUtils {
    private static final String LOG_TAG = "AudioOutputUtils";

    /**
     * Integer arguments handed unchanged to the reflected AudioSystem calls: FOR_MEDIA is the
     * first setForceUse argument and a FORCE_* value the second.
     */
    private static final int FOR_MEDIA = 1;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;
    private static final int FORCE_HEADPHONES = 2;
    /**
     * Device masks and availability states passed as the first two arguments of
     * setDeviceConnectionState.
     */
    private static final int DEVICE_OUT_WIRED_HEADSET = 0x04;
    private static final int DEVICE_OUT_WIRED_HEADPHONE = 0x08;
    private static final int DEVICE_STATE_AVAILABLE = 1;
    private static final int DEVICE_STATE_UNAVAILABLE = 0;
    private static final String DEVICE_OUT_WIRED_HEADSET_NAME = "headset";
    private static final String DEVICE_OUT_WIRED_HEADPHONE_NAME = "headphone";
    /**
     * Shared across calls: set only by forceUseEarpiece and released and cleared by
     * setupAudioOutput.
     */
    private static WakeLock proximityWakeLock;

    public static void forceUseEarpiece(Context context) {
        Log.d(LOG_TAG, "forceUseEarpiece()");
        // AudioManager.MODE_IN_COMMUNICATION: 3
        setupAudioOutput(context, 3, false, false, FORCE_NONE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is taken only when the device supports this wake lock level; otherwise the
        // field stays null, since setupAudioOutput has just cleared it.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
            proximityWakeLock.acquire();
        }
    }

    public static void forceUseHeadset(Context context) {
        // Headset route: normal mode, speakerphone off, both wired devices marked available, and
        // media forced to headphones.
        Log.d(LOG_TAG, "forceUseHeadset()");
        // AudioManager.MODE_NORMAL: 0
        setupAudioOutput(context, 0, false, true, FORCE_HEADPHONES);
    }

    public static void forceUseSpeaker(Context context) {
        // Speaker route: in-call mode with speakerphone on, both wired devices marked unavailable,
        // and media forced to the speaker.
        Log.d(LOG_TAG, "forceUseSpeaker()");
        // AudioManager.MODE_IN_CALL: 2
        setupAudioOutput(context, 2, true, false, FORCE_SPEAKER);
    }

    private static synchronized void setupAudioOutput(Context context, int audioMode, boolean speakerphoneOn,
                                                      boolean headsetConnected, int forceUseForMedia) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A null AUDIO_SERVICE skips only the mode and speakerphone steps; the AudioSystem calls
        // below still run.
        if (am != null) {
            am.setMode(audioMode);
            am.setSpeakerphoneOn(speakerphoneOn);
        }
        // Headset and headphone share one flag, so they are always marked available or unavailable
        // together.
        setDeviceConnectionState(DEVICE_OUT_WIRED_HEADSET,
                headsetConnected ? DEVICE_STATE_AVAILABLE : DEVICE_STATE_UNAVAILABLE,
                DEVICE_OUT_WIRED_HEADSET_NAME);
        setDeviceConnectionState(DEVICE_OUT_WIRED_HEADPHONE,
                headsetConnected ? DEVICE_STATE_AVAILABLE : DEVICE_STATE_UNAVAILABLE,
                DEVICE_OUT_WIRED_HEADPHONE_NAME);
        setForceUseForMedia(forceUseForMedia);
        // Runs last so every route change drops an earlier lock, including the setup call that
        // forceUseEarpiece makes before it acquires its own.
        if (proximityWakeLock != null) {
            proximityWakeLock.release();
            proximityWakeLock = null;
        }
    }

    private static void setForceUseForMedia(int config) {
        // getMethod needs these types to match the AudioSystem signature exactly; a mismatch ends
        // in a logged NoSuchMethodException.
        Class[] parameterTypes = new Class[] {int.class, int.class};
        invoke("setForceUse", parameterTypes, FOR_MEDIA, config);
    }

    private static void setDeviceConnectionState(int device, int state, String deviceName) {
        Class[] parameterTypes = new Class[] {int.class, int.class, String.class, String.class};
        invoke("setDeviceConnectionState", parameterTypes, device, state, "", deviceName);
    }

    // Calls a static method of the hidden android.media.AudioSystem class via reflection
    private static void invoke(String methodName, Class[] parameterTypes, Object... args) {
        try {
            final Class<?> AudioSystem = Class.forName("android.media.AudioSystem");
            final Method method = AudioSystem.getMethod(methodName, parameterTypes);
            // The receiver is null because the target method is static; reflection unboxes the
            // Integer arguments to int.
            method.invoke(null, args);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            // Exceptions thrown inside the target method arrive wrapped as
            // InvocationTargetException and are only logged.
            Log.e(LOG_TAG, "Failed to invoke AudioSystem." + methodName, e);
        }
    }
}
