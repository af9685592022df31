package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * "Progressive": a tour can start once the assets its metadata references and those of its first
 * stop are saved; the rest keeps downloading, and a stop screen asks for its own assets. For an
 * application, a stop or a single asset every asset is required.
 */
public class ProgressiveDownloadProcess extends DownloadProcess {

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour) {
        // Only the first stop counts; later stops' assets are fetched when their screens ask for
        // them.
        final Set<String> firstStopAssetIds = new HashSet<>();
        List<Stop> stops = tour.getStopList();
        // With no stops or no asset refs, only the assets the tour metadata references are
        // required.
        if (stops != null && !stops.isEmpty() && stops.get(0).getAssetRefList() != null) {
            for (AssetRef assetRef : stops.get(0).getAssetRefList()) {
                firstStopAssetIds.add(assetRef.getId());
            }
        }
        // A non-null asset ref means the tour metadata or a stop names the asset.
        return queue(assets, asset -> asset.getAssetRef() != null
                || firstStopAssetIds.contains(asset.getAsset().getId()));
    }

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> assets) {
        // Application, stop and single-asset tasks reach this through the default compute methods.
        return queue(assets, asset -> true);
    }
}
