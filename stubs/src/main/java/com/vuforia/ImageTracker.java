/*
 * Stand-in for the Vuforia AR engine's image target tracking (com.vuforia): a tracker follows the
 * image targets of a data set in the camera frames and reports the ones it finds. It needs the
 * started engine, which the stand-in never has (its licence check refuses every key), so no
 * tracker is made here and nothing is tracked.
 */
package com.vuforia;

import android.view.SurfaceView;

public final class ImageTracker {

    public interface Listener {
        void onTargetFound(String targetName);
    }

    private Listener listener;

    private ImageTracker() {
    }

    /**
     * @throws IllegalStateException when the engine has not started.
     */
    public static ImageTracker create(String dataSetName) {
        if (!Vuforia.initialized) {
            throw new IllegalStateException("The AR engine has not started");
        }
        return new ImageTracker();
    }

    public void start(SurfaceView cameraView, Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        listener = null;
    }
}
