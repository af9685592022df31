package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;

import com.aldenor.blesdk.client.APIClient;
import com.aldenor.orpheodroidcontroller.persistence.sharedpref.DataSharedPrefPersistence;
import com.aldenor.orpheodroidui.R;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recovers the beacon SDK configuration from the beacon back end (version 2 of its REST API),
 * whose base URL, project and site are the settings ble_triggering_rs_base_url,
 * ble_triggering_rs_project_id and ble_triggering_rs_site_id. The zones, triggers and beacons
 * are fetched together and saved for the offline recovery; if one request fails or answers
 * nothing, the recovery fails. Created by name from the loading screen.
 */
public class BleTriggeringV2 extends BaseBleTriggering {

    private static final Logger LOG = LoggerFactory.getLogger(BleTriggeringV2.class);

    private String zonesJson;
    private String triggersJson;
    private String beaconsJson;
    /**
     * Counts answers whether or not they are empty; the outcome is decided at the third one.
     */
    private int answers;
    /**
     * Once set, later answers and errors are ignored, so the handler hears only one outcome.
     */
    private boolean failed;

    @Override
    public void recoverConfig(Context context, final RecoverBleTriggeringConfigHandler configHandler) {
        super.recoverConfig(context, configHandler);

        // Reset before the requests so a new recovery starts from zero answers and not failed.
        zonesJson = null;
        triggersJson = null;
        beaconsJson = null;
        answers = 0;
        failed = false;

        APIClient apiClient = APIClient.getInstance(context.getApplicationContext());
        apiClient.setApiBaseUrl(context.getString(R.string.ble_triggering_rs_base_url));
        apiClient.setProjectId(context.getString(R.string.ble_triggering_rs_project_id));
        apiClient.setSiteId(context.getString(R.string.ble_triggering_rs_site_id));

        apiClient.getZones(response -> {
            zonesJson = toJson(response);
            onAnswer(configHandler);
        }, error -> onError(configHandler, "zones"));

        apiClient.getTriggers(null, response -> {
            triggersJson = toJson(response);
            onAnswer(configHandler);
        }, error -> onError(configHandler, "triggers"));

        apiClient.getBeacons(response -> {
            beaconsJson = toJson(response);
            onAnswer(configHandler);
        }, error -> onError(configHandler, "beacons"));
    }

    /**
     * The client delivers an empty answer as null.
     */
    private static String toJson(JSONArray response) {
        return response == null ? null : response.toString();
    }

    private void onAnswer(RecoverBleTriggeringConfigHandler configHandler) {
        // The three answers arrive one by one on the main thread.
        if (failed || ++answers < 3) return;

        // All three answers are in. Any one delivered as null fails the whole recovery rather than
        // saving part of the config.
        if (zonesJson == null || triggersJson == null || beaconsJson == null) {
            onError(configHandler, "empty answer");
            return;
        }

        // If the context has been collected, the config is not saved for offline use, but success
        // is still reported.
        Context context = contextWeakReference.get();
        if (context != null) {
            new DataSharedPrefPersistence(context).saveTriggeringConfig(zonesJson, beaconsJson, triggersJson);
        }
        LOG.debug("Ble config recovered from the back end");
        configHandler.onRecoverSuccess(zonesJson, triggersJson, beaconsJson);
    }

    private void onError(RecoverBleTriggeringConfigHandler configHandler, String what) {
        // Reported at most once: a second failing request does not call onRecoverError again.
        if (failed) return;
        failed = true;
        LOG.error("Cannot recover the ble config from the back end: " + what);
        configHandler.onRecoverError();
    }
}
