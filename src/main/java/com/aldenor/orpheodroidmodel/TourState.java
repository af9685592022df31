package com.aldenor.orpheodroidmodel;

/**
 * Where a tour stands on this device.
 */
public enum TourState {
    LOADING,
    DOWNLOADING,
    DOWNLOADED,
    PAUSED,
    UPDATE_NEEDED,
    PARTIAL_UPDATE_NEEDED,
    FAILURE,
    PURCHASE_NEEDED,
    QRCODE_LOCKED
}
