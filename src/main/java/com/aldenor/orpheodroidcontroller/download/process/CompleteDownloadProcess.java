/*
 * Download process under which a task finishes only after every asset is saved.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;

import java.util.List;

/**
 * The default process ("Complete"): every asset is required.
 */
public class CompleteDownloadProcess extends DownloadProcess {

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> assets) {
        // The predicate is always true, so queue keeps the input order and sums every asset's
        // size.
        return queue(assets, asset -> true);
    }
}
