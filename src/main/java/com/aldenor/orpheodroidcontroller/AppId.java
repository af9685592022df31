package com.aldenor.orpheodroidcontroller;

import android.content.Context;
import android.text.TextUtils;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;

/**
 * The id of the application document the app shows (GET app/<id>): the one saved on the device,
 * else the app's resource application_id.
 */
public class AppId {

    public static String getApplicationID(Context context) {
        String savedId = new DataFilesPersistence(context).getApplicationId();
        // isEmpty covers both null and "", so a saved empty id also falls back to the resource.
        if (!TextUtils.isEmpty(savedId)) {
            return savedId;
        }
        // The resource value applies only until saveApplicationID stores an id.
        return context.getString(com.aldenor.orpheodroidui.R.string.application_id);
    }

    public static void saveApplicationID(Context context, String applicationId) {
        new DataFilesPersistence(context).saveApplicationID(applicationId);
    }
}
