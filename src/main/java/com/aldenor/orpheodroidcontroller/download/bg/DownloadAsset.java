package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;

/**
 * An asset queued by a download task, with its progress. The asset ref is the reference of the
 * tour metadata or stop that names the asset, null for application and single assets.
 */
public class DownloadAsset {

    private final Asset asset;
    private final AssetRef assetRef;
    private final String downloadTaskId;

    // written by the task thread, read by the UI
    private volatile DLState state;
    private volatile int progress;
    private volatile long downloadedBytes;

    public DownloadAsset(Asset asset, AssetRef assetRef, String downloadTaskId) {
        this.asset = asset;
        this.assetRef = assetRef;
        this.downloadTaskId = downloadTaskId;
    }

    public Asset getAsset() {
        return asset;
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    public String getDownloadTaskId() {
        return downloadTaskId;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * The sum of the declared sizes of the asset's sources.
     */
    public long getTotalFileSize() {
        // The declared sizes, not the bytes actually received. Sources of 1200 and 800 give 2000;
        // an asset without sources gives 0.
        long total = 0;
        if (hasSources()) {
            for (Source source : asset.getSourceList()) {
                total += source.getFilesize();
            }
        }
        return total;
    }

    public boolean hasSources() {
        // Null and empty source lists both count as no sources.
        return asset.getSourceList() != null && !asset.getSourceList().isEmpty();
    }

    public void setState(DLState state) {
        this.state = state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
