/*
 * Loads the BLE triggering configuration, made of zones, balises and triggers JSON, without a
 * network, trying three sources in a fixed order. It tries shared preferences first, then the
 * bundled assets, then files in app data. Each source either hands all three strings to the
 * handler or passes the same context and handler on to the next source. Only the app-data step
 * reports an error. Success always passes the strings to the handler in the order zones, triggers,
 * balises, which differs from the persistence callback's zones, balises, triggers.
 */
package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.persistence.sharedpref.DataSharedPrefPersistence;
import com.aldenor.orpheodroidutils.IO;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Base implementation of the ble config recovery.
 * Offline recovering priority :
 *      1. Try to recover from shared preferences
 *      2. Try to recover from assets
 *      3. Try to recover from application data
 */
public abstract class BaseBleTriggering implements IBleTriggering {
    /**
     * Set by recoverConfig and holds the application context rather than the passed one, so an
     * activity given as context is not kept alive by this object.
     */
    protected WeakReference<Context> contextWeakReference;

    /**
     * Base version only stores the application context and does not call the handler; the offline
     * chain below does not read this field.
     */
    @Override
    public void recoverConfig(Context context, RecoverBleTriggeringConfigHandler configHandler) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Try to recover ble config without internet
     */
    @Override
    public void recoverConfigOffline(Context context, final RecoverBleTriggeringConfigHandler configHandler) {
        Log.d("BaseBleTriggering", "Try to recover ble config offline...");
        recoverConfigFromSharedPref(context, configHandler);
    }

    /**
     * Step one of the fallback chain. A result counts only when all three strings are non-null; a
     * partial result or a failure falls through to the assets.
     */
    private void recoverConfigFromSharedPref(final Context context, final RecoverBleTriggeringConfigHandler configHandler) {
        DataSharedPrefPersistence sharedPrefPersistence = new DataSharedPrefPersistence(context);
        sharedPrefPersistence.getTriggeringConfig(new PersistenceHandler() {
            @Override
            public void onSuccessLoadTriggeringConfig(String zonesJson, String balisesJson, String triggersJson) {
                if (zonesJson != null && balisesJson != null && triggersJson != null) {
                    Log.d("BaseBleTriggering", "Ble config recovered from shared preferences");
                    // The persistence callback gives balises before triggers, while the handler
                    // takes triggers before balises, hence the swapped arguments.
                    configHandler.onRecoverSuccess(zonesJson, triggersJson, balisesJson);
                } else {
                    recoverConfigFromAssets(context, configHandler);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                recoverConfigFromAssets(context, configHandler);
            }
        });
    }

    /**
     * Step two. Each of the three asset files is read in its own try, so a missing file leaves
     * only its own string null, and the three-way null check then sends the request on to app
     * data.
     */
    private void recoverConfigFromAssets(final Context context, final RecoverBleTriggeringConfigHandler configHandler) {
        String zonesJson = null, triggersJson = null, balisesJson = null;
        InputStream is;
        try {
            is = context.getAssets().open("triggering/zones.json");
            zonesJson = IO.inputStreamToString(is);
            try {
                is.close();
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }

        try {
            is = context.getAssets().open("triggering/balises.json");
            balisesJson = IO.inputStreamToString(is);
            try {
                is.close();
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }

        // Here the close sits inside the outer try; triggersJson is already assigned when close
        // runs, so a failing close does not lose the content.
        try {
            is = context.getAssets().open("triggering/triggers.json");
            triggersJson = IO.inputStreamToString(is);
            is.close();
        } catch (IOException e) {
        }

        if (zonesJson != null && balisesJson != null && triggersJson != null) {
            Log.d("BaseBleTriggering", "Ble config recovered from Assets");
            configHandler.onRecoverSuccess(zonesJson, triggersJson, balisesJson);
        } else {
            recoverConfigFromAppData(context, configHandler);
        }
    }

    /**
     * Last step of the chain. A partial result or a load failure ends in onRecoverError, so the
     * handler always gets exactly one outcome.
     */
    private void recoverConfigFromAppData(Context context, final RecoverBleTriggeringConfigHandler configHandler) {
        final DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(context);
        dataFilesPersistence.getTriggeringConfig(new PersistenceHandler() {
            @Override
            public void onSuccessLoadTriggeringConfig(String zonesJson, String balisesJson, String triggersJson) {
                if (zonesJson != null && balisesJson != null && triggersJson != null) {
                    Log.d("BaseBleTriggering", "Ble config recovered from app data");
                    configHandler.onRecoverSuccess(zonesJson, triggersJson, balisesJson);
                } else {
                    configHandler.onRecoverError();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                configHandler.onRecoverError();
            }
        });
    }
}
