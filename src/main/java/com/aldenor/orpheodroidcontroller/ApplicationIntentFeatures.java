package com.aldenor.orpheodroidcontroller;

import android.content.Context;

/**
 * The features the app runs with: where its data lives (the database, assets and zips folders)
 * and the launch flags. The launcher or the application may replace {@link #instance} at start;
 * until a data directory is given, it is the files directory of the running application.
 */
public class ApplicationIntentFeatures {

    /**
     * Public and not final. Anything that reads the data directory before the launcher replaces it
     * gets the default's path.
     */
    public static ApplicationIntentFeatures instance = new ApplicationIntentFeatures();

    /** Hide the system navigation bar (kiosk devices). */
    public boolean hideNavigationBar;

    /** Use the content saved on the device and never ask the server for the application or a tour. */
    public boolean shouldNotLoadApplicationData;

    private String dataDir;

    public String getDataDir() {
        // Resolved on every call, never cached. Without a data directory, this depends on the
        // reflective lookup below.
        return dataDir != null ? dataDir : currentApplication().getFilesDir().getAbsolutePath();
    }

    /**
     * The running application, which the framework holds from the start of the process; read
     * here because some readers of the data directory have no context at hand.
     */
    private static Context currentApplication() {
        try {
            // Reads a hidden framework method by reflection. If the lookup fails, it is reported
            // as IllegalStateException rather than a checked exception.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to take the data directory from", e);
        }
    }
}
