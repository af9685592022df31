package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Progress of a download task; a caller overrides only the callbacks it needs. Callbacks may come
 * from the task's background thread.
 */
public abstract class DownloadAssetHandler {

    public void onStartDownload() {
    }

    /**
     * Runs on the task's thread, so views must be updated by posting to the main thread.
     */
    public void onDownloadingAsset(DownloadAsset downloadAsset) {
    }

    public void onDownloadedAsset(DownloadAsset downloadAsset) {
    }

    /**
     * @param progress        percentage of the bytes to download
     * @param downloadedBytes bytes downloaded so far
     * @param totalBytes      bytes to download
     */
    public void onDownloadingAllAssets(int progress, double downloadedBytes, double totalBytes) {
    }

    /**
     * The required assets of the task are all saved.
     */
    public void onDownloadedAllAssets() {
    }

    public void onCancelDownloadTask(String taskId) {
    }

    public void onFailureDownloadTask(String taskId, Throwable error) {
    }
}
