/*
 * Keeps local audio playback in step with a server-driven show: a background loop polls an HTTP
 * endpoint for a start timestamp and a point-of-interest code, measures the local clock against an
 * NTP server, and works out how far into the media playback should be. The UI-thread step finds
 * the tour stop whose keycode property matches the code, looks up its audio asset's stored file,
 * and replaces the shared controller with a fresh one that seeks to the computed position once
 * prepared. onPreExecute must run before the loop because it creates the SNTP client and reads the
 * output latency. The loop runs until stopProcessing() is called, then stops and releases the
 * controller.
 */
package com.aldenor.orpheodroidui.stop.player.synchro;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.UiThread;

import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanManager;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BluetoothDisabledException;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RequestSynchroTaskThenPlay extends AsyncTask<String, Integer, String> {

    /**
     * Shared by the background loop, which pauses or checks it, and the UI-thread callback, which
     * replaces it with a new instance on each resync.
     */
    private IMediaPlayerController mediaPlayerController;
    private String ntpServerIP;
    private String startVideoURL;
    private static final int NTP_TIMEOUT_MS = 10000;
    private SntpClient sntpClient;
    /**
     * Delay between polls, and the retry wait after a failed HTTP or NTP request.
     */
    private static final int LOOP_SLEEP = 2000; // - ms
    private WeakReference<Activity> activityReference;
    private IDataPersistence dataPersistence;
    private Tour tour;
    /**
     * Last server start time acted on; 0 means none, so the next non-zero response always triggers
     * a resync.
     */
    private long timestamp;
    private int poiCode;
    /**
     * Audio output latency in ms, added to the seek position so the sound heard lines up with the
     * server clock; stays 0 when it cannot be read.
     */
    private int latencyTime = 0;
    /**
     * Read by the background loop on each pass; stopProcessing() clears it, so the loop exits
     * after its current sleep.
     */
    private boolean processing = true;

    public RequestSynchroTaskThenPlay(Activity activity, IDataPersistence dataPersistence, Tour tour, String ntpServerIP, String startVideoURL, IMediaPlayerController mediaPlayerController) {
        activityReference = new WeakReference<>(activity);
        this.dataPersistence = dataPersistence;
        this.tour = tour;
        this.ntpServerIP = ntpServerIP;
        this.startVideoURL = startVideoURL;
        this.mediaPlayerController = mediaPlayerController;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {

        // Position in ms computed by doInBackground from the server start time and the NTP offset.
        final int time = progress[0];

        Log.d(getClass().getSimpleName(), "resume");
        // Taken before the stop lookup and source load so the time spent until the player is
        // prepared can be added to the seek.
        final long timePlay = System.currentTimeMillis();

        Stop stop = null;

        List<Stop> stopList = tour.getStopList();
        if (stopList != null) {
            for (Stop stopTmp : tour.getStopList()) {
                if (stopTmp.getPropertySet() != null && stopTmp.getPropertySet().getList() != null) {
                    for ( Property prop : stopTmp.getPropertySet().getList()) {
                        // A stop matches when a property named keycode, in any letter case, parses
                        // to the code from the server; a non-numeric keycode value throws here.
                        if (prop.getName().toLowerCase().equals("keycode") && Integer.parseInt(prop.getProperty()) == poiCode) {
                            stop = stopTmp;
                            break;
                        }
                    }
                }

            }
        }

        if (stop != null) {
            Asset asset = null;
            if (stop.getAssetRefList() != null) {
                for (AssetRef assetRef : stop.getAssetRefList()) {
                    for (Asset assetTmp : tour.getAssetList()) {
                        // Only asset references used as audio_media count; when several match, the
                        // last match is kept.
                        if (assetRef.getUsage().equals("audio_media") && assetTmp.getId().equals(assetRef.getId())) {
                            asset = assetTmp;
                        }
                    }
                }

            }

            // Only the first source of the asset is loaded.
            if (asset != null && asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                try {
                    dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {

                            // The previous controller is stopped and released before a new one is
                            // made, so two players never play at once.
                            if (mediaPlayerController != null) {
                                if (mediaPlayerController.isPlaying()) {
                                    mediaPlayerController.stop();
                                }

                                mediaPlayerController.release();
                                mediaPlayerController = null;
                            }

                            File file = new File(sourceDB.getFilePath());

                            mediaPlayerController = new MediaPlayerController(null);
                            mediaPlayerController.setDataSource(file, null);
                            mediaPlayerController.prepare(() -> {
                                // Example: time 10000 ms, 300 ms between the start of this method
                                // and preparation, and a theme offset of 50 gives a seek to 10350
                                // ms.
                                int delta = (int) (System.currentTimeMillis() - timePlay);

                                if (ThemeManager.getInstance().getProperty("visio_synchro_offset_ms") != null) {
                                    delta += ThemeManager.getInstance().getProperty("visio_synchro_offset_ms").intValue();
                                }

                                mediaPlayerController.seekTo(time + delta);
                                mediaPlayerController.start();
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }



    @UiThread
    @Override
    protected void onPreExecute() {

        // The BLE scan is paused during the HTTP polling only when the resource flag is set and
        // the device name matches; onPostExecute restarts it under the same check.
        if (activityReference.get().getResources().getBoolean(R.bool.ble_stop_scan_during_using_wifi)) {
            if (Build.DEVICE.equalsIgnoreCase("neo4")) {
                BleScanManager.getInstance().stopScan(activityReference.get());
            }
        }

        super.onPreExecute();


        sntpClient = new SntpClient();


        AudioManager audioManager = (AudioManager) activityReference.get().getSystemService(Context.AUDIO_SERVICE);

        try {
            // The latency getter is reached through reflection; if the call fails, the exception
            // is logged and latencyTime keeps 0.
            Object object = audioManager.getClass().getMethod("getOutputLatency", int.class).invoke(audioManager, AudioManager.STREAM_MUSIC);
            latencyTime = (int)object;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (activityReference.get().getResources().getBoolean(R.bool.ble_stop_scan_during_using_wifi)) {

            if (Build.DEVICE.equalsIgnoreCase("neo4")) {
                try {
                    BleScanManager.getInstance().startScan(activityReference.get());
                } catch (BluetoothDisabledException be) {
                }

            }
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, d MMM yyyy, HH:mm:ss.SSS");

        // Each pass takes one of four paths: no response, retry; start time 0, pause; same start
        // and code with nothing to restart, idle; otherwise resync through NTP.
        while (processing) {

                    APIResponse apiResponse = getStartTime();
                    if (apiResponse == null) {
                Log.d(getClass().getSimpleName(), "apiResponse is null ");

                try {
                    Thread.sleep(LOOP_SLEEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                        Date serverVideoStartTime = new Date(apiResponse.timestamp);
                        Log.d(getClass().getSimpleName(), "serverVideoStartTime " + dateFormat.format(serverVideoStartTime));

                // A zero start time from the server means the show is not running, so playback is
                // paused but the controller is kept.
                if (apiResponse.timestamp == 0) {
                    Log.d(getClass().getSimpleName(), "timestamp == 0 , pause");

                    if (mediaPlayerController != null && mediaPlayerController.isPlaying()) {
                        mediaPlayerController.pause();
                    }

                } else if (apiResponse.timestamp == timestamp && apiResponse.poiCode == poiCode && (mediaPlayerController == null || mediaPlayerController.isPlaying())) {
                    // Nothing changed on the server and either no controller exists yet or it is
                    // playing; a paused controller with the same start and code falls to the
                    // resync branch and is restarted.
                    Log.d(getClass().getSimpleName(), "nothing to do");
                } else {

                    timestamp = apiResponse.timestamp;
                    poiCode = apiResponse.poiCode;
                    // Stored before the NTP request; a failed request forgets the start time, so
                    // the next poll asks again.
                    long serverNTPTime = requestTime();
                    Date ntpDate = new Date(serverNTPTime);
                    Log.d(getClass().getSimpleName(), "serverNTPTime " + dateFormat.format(ntpDate));

                    // 0 is what requestTime returns when the SNTP request fails or times out.
                    if (serverNTPTime == 0) {
                        Log.d(getClass().getSimpleName(), "server ntp return shit");
                        timestamp = 0;

                        try {
                            Thread.sleep(LOOP_SLEEP);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        long localTime = System.currentTimeMillis();

                        // serverNTPTime minus localTime is the clock offset, so timestamp minus
                        // the offset is the start in local time. Example: start 1000000, NTP
                        // 1010000 and local 1009500 give an offset of 500, a local start of
                        // 999500, and 10000 ms plus latencyTime.
                        int seekPosition = ((int) (localTime - (timestamp - (serverNTPTime - localTime)))) + latencyTime;

                        // Runs the stop lookup and player setup on the UI thread, since the
                        // controller and persistence callbacks are driven from there.
                        activityReference.get().runOnUiThread(() -> onProgressUpdate(seekPosition));
                    }

                }
                try {
                    Thread.sleep(LOOP_SLEEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs once the loop ends, so the task releases the player it created.
        if (mediaPlayerController != null) {

            mediaPlayerController.stop();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }

        return null;
    }

    public void stopProcessing() {
        processing = false;
    }

    private long requestTime() {


        // Send request
        boolean result = sntpClient.requestTime(ntpServerIP, NTP_TIMEOUT_MS);

        // A failed or timed-out request gives 0, which the caller treats as no answer.
        if (!result) {
            return 0;
        }

        // Get Results
        return sntpClient.getNtpTime();
    }

    private APIResponse getStartTime() {

        // A new HTTP client is built for every poll.
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString;
        try {
            response = httpclient.execute(new HttpGet(startVideoURL));
            StatusLine statusLine = response.getStatusLine();
            // A non-200 status closes the response stream and throws, and the catch below turns
            // that into a null result.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();

                Log.d(getClass().getSimpleName(), "responseString " + responseString);

                JSONObject jsonObject = new JSONObject(responseString);

                // The JSON object needs both "beginning" and "poiCode" keys; without them, or when
                // either value does not parse as a number, the result is null and the caller
                // retries after LOOP_SLEEP.
                if (jsonObject.has("beginning") && jsonObject.has("poiCode")) {

                    try {

                        String beginningString = jsonObject.getString("beginning");

                        long beginning = Long.parseLong(beginningString);
                        int poiCode = Integer.parseInt(jsonObject.getString("poiCode"));

                        return new APIResponse(beginning, poiCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

            } else {
                //Closes the connection.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Holds one parsed poll result: the server's start time in ms and the point-of-interest code.
     */
    private class APIResponse {

        long timestamp;
        int poiCode;

        APIResponse(long timestamp, int poiCode) {
            this.timestamp = timestamp;
            this.poiCode = poiCode;
        }
    }
}
