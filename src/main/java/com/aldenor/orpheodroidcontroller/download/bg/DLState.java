package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * The download state of one asset (a tour's state is a TourState).
 */
public enum DLState {
    /**
     * Queued but not yet started by its task.
     */
    WAITING_IN_QUEUE,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED
}
