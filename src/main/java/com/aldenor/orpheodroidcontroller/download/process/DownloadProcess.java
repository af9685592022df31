package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Decides which of the assets to download a task waits for ("required") before it reports that
 * all assets are downloaded; the others keep downloading after them. Chosen by name in
 * DownloadManager.setDownloadProcess.
 */
public abstract class DownloadProcess {

    public InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> assets) {
        return computeAssetsInfos(assets);
    }

    /**
     * The tour is ignored here; subclasses may use it to pick the required assets.
     */
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour) {
        return computeAssetsInfos(assets);
    }

    public InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets) {
        return computeAssetsInfos(assets);
    }

    public abstract InfoDownload computeAssetsInfos(List<DownloadAsset> assets);

    /**
     * Queues the required assets first: the task downloads the queue in order and counts the
     * downloaded assets, so the required ones must be the first to finish. The size to download is
     * that of the required assets.
     */
    protected static InfoDownload queue(List<DownloadAsset> assets, Predicate<DownloadAsset> required) {
        // Two passes keep the original order within each group. [a optional, b required 300, c
        // required 200] gives [b, c, a] with 2 required and size 500.
        List<DownloadAsset> ordered = new ArrayList<>();
        long size = 0;
        for (DownloadAsset asset : assets) {
            // The predicate is called twice per asset and must answer the same both times, or an
            // asset is queued twice or never.
            if (required.test(asset)) {
                ordered.add(asset);
                size += asset.getTotalFileSize();
            }
        }
        int nbRequired = ordered.size();
        for (DownloadAsset asset : assets) {
            if (!required.test(asset)) {
                ordered.add(asset);
            }
        }
        return new InfoDownload(ordered, nbRequired, size);
    }
}
