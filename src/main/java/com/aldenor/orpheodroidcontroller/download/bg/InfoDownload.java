package com.aldenor.orpheodroidcontroller.download.bg;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of a download task and its counters. The task completes when the first
 * nbRequiredAssetsToDownload assets are downloaded; the size to download is that of the required
 * assets.
 */
public class InfoDownload {

    // the task thread removes while the UI thread reads
    private final Queue<DownloadAsset> assetsToDownload = new ConcurrentLinkedQueue<>();
    /**
     * The queue holds the required assets first. With 5 assets of which 3 are required, the task
     * is complete once nbAssetsDownloaded reaches 3.
     */
    private final int nbRequiredAssetsToDownload;
    /**
     * The required assets only; later assets are not part of it.
     */
    private final long totalSizeToDownload;
    /**
     * Plain set and get, written only by the task thread. An increment from several threads could
     * lose counts.
     */
    private volatile int nbAssetsDownloaded;
    private volatile long totalDownloadedBytes;
    private volatile int totalProgress;

    public InfoDownload(List<DownloadAsset> assets, int nbRequiredAssetsToDownload, long totalSizeToDownload) {
        assetsToDownload.addAll(assets);
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
        this.totalSizeToDownload = totalSizeToDownload;
    }

    public Queue<DownloadAsset> getAssetsToDownload() {
        return assetsToDownload;
    }

    public int getNbRequiredAssetsToDownload() {
        return nbRequiredAssetsToDownload;
    }

    public long getTotalSizeToDownload() {
        return totalSizeToDownload;
    }

    public int getNbAssetsDownloaded() {
        return nbAssetsDownloaded;
    }

    public void setNbAssetsDownloaded(int nbAssetsDownloaded) {
        this.nbAssetsDownloaded = nbAssetsDownloaded;
    }

    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public void setTotalDownloadedBytes(long totalDownloadedBytes) {
        this.totalDownloadedBytes = totalDownloadedBytes;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }
}
