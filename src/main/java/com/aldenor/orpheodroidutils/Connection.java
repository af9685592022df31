/*
 * Static queries and toggles for device state: airplane mode, charger, Wi-Fi and mobile data,
 * Bluetooth, and speakerphone. It also checks reachability by running the system ping binary. Each
 * method looks up its own system service or adapter per call, and the class keeps no state. The
 * speaker and headphone toggles show a short toast before changing the audio mode.
 */
package com.aldenor.orpheodroidutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;

public class Connection {

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting defaults to 0, which reads as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isPluggedPower(Context context) {
        // With a null receiver, registering for the sticky battery broadcast returns its last
        // Intent without subscribing to later ones.
        Intent intent = ContextCompat.registerReceiver(context, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        if (intent != null) {
            // A missing extra yields -1, which matches no plug type and so reads as unplugged; AC,
            // USB and wireless all count as plugged.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and missing Wi-Fi info both give false; a network that is still
        // connecting counts as connected.
        NetworkInfo wifi = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return ((wifi != null) && (wifi.isConnectedOrConnecting()));
    }

    public static boolean isMobileConnected(Context appContext) {
        ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same rule as isWifiConnected, applied to the mobile network type.
        NetworkInfo mobile = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
        return ((mobile != null) && (mobile.isConnectedOrConnecting()));
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Short-circuits to false when there is no adapter or it is off, before the headset
        // profile is queried.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    public static boolean isPinging(){
    	// Checks reachability of one fixed address.
    	return isPingingIP("8.8.8.8");
    }
    
    public static boolean isPingingIP(String ipAdress) {
    	Runtime runtime = Runtime.getRuntime();
		try
		{
			// The argument array bypasses the shell, and -c 1 sends a single packet. waitFor
			// blocks the calling thread until ping exits.
			Process mIpAddrProcess = runtime.exec(new String[] {"/system/bin/ping", "-c", "1", String.valueOf(ipAdress)});
			int mExitValue = mIpAddrProcess.waitFor();
			// Exit code 0 means a reply came back; any other code gives false.
			if(mExitValue==0){
				return true;
			}else{
				return false;
			}
		}
		catch (IOException ignore) 
		{ 
			ignore.printStackTrace();
		}
		catch (InterruptedException ignore)
		{
			ignore.printStackTrace();
		}
		// Reached only after an I/O error, such as a failed exec, or an interruption while
		// waiting.
		return false;
	}
    
    public static boolean isInternetConnected(Context context){
    	// True when either network type is connected or connecting; unlike isPinging, no packet is
    	// sent.
    	return isMobileConnected(context) || isWifiConnected(context);
    }
  
    public static void enableWifi(Context context) {
        // The WifiManager comes from the application context, not the caller's context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    public static void disableWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
    }

    public static void enableSpeaker(Context context){
    	Toast.makeText(context.getApplicationContext(), "SPEAKER", Toast.LENGTH_SHORT).show();
        // enabling Speaker
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In-call mode plus speakerphone, without the AudioSystem forcing that AudioOutputUtils
        // adds.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(true);
    }

    public static void enableHeadphones(Context context){
    	Toast.makeText(context.getApplicationContext(), "HEADPHONE", Toast.LENGTH_SHORT).show();
        // disabling Speaker
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The reverse of enableSpeaker: normal mode with speakerphone off.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    public static void disableBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.disable();
    }

    public static boolean isBluetoothEnabled() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reports only whether the adapter is on, whether or not any device is connected.
        return mBluetoothAdapter.isEnabled();
    }

    public static void enableBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable();
    }


}
