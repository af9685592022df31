package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;

import java.util.List;

/**
 * "Specific": only the assets that the tour metadata (for a tour) or the stop (for a stop)
 * references are required; the others download afterwards. Application and single assets have no
 * reference, so none of them is required.
 */
public class SpecificRequiredAssetsDownloadProcess extends DownloadProcess {

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> assets) {
        // Application and single assets have no asset ref, so they give 0 required and a size of
        // 0.
        return queue(assets, asset -> asset.getAssetRef() != null);
    }
}
