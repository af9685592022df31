package com.aldenor.blesdk.service;

/**
 * What BleScanService tells the one who started the scan.
 */
public interface BleScanServiceCallBack {
    void onSuccessStartScan();

    /**
     * The scan did not start; message tells why.
     */
    void onErrorStartScan(String message);

    void onScanServiceDestroyed();

    /**
     * No configured beacon was seen for the restart timeout.
     */
    void onScanServiceTimedOut();
}
