/*
 * Parses one small TourML tour with Simple XML and wraps its assets as DownloadAssets the way
 * DownloadManager does. It then asks SpecificRequiredAssetsDownloadProcess and
 * ProgressiveDownloadProcess which of those assets to wait for. Each answer is an InfoDownload
 * whose queue order, required count and total size are checked against the sizes 100, 200 and 300
 * given to the three assets.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import static org.junit.Assert.assertEquals;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * Which assets a download task waits for: they are queued first (the task counts downloads in
 * queue order) and only their size is the size to download.
 */
public class DownloadProcessTest {

    /**
     * The namespace that the tourml: prefix binds to in every document built here.
     */
    private static final String NS = "xmlns:tourml=\"http://tapintomuseums.org/TourML\"";

    /** A tour whose metadata references "vignette"; its first stop uses "intro-audio". */
    private static final String TOUR = "<tourml:Tour " + NS + " tourml:id=\"t\">"
            + "<tourml:TourMetadata><tourml:AssetRef tourml:id=\"vignette\" tourml:usage=\"image\"/></tourml:TourMetadata>"
            + "<tourml:Stop tourml:id=\"s1\"><tourml:AssetRef tourml:id=\"intro-audio\" tourml:usage=\"audio_media\"/></tourml:Stop>"
            + "<tourml:Stop tourml:id=\"s2\"><tourml:AssetRef tourml:id=\"late-audio\" tourml:usage=\"audio_media\"/></tourml:Stop>"
            + asset("late-audio", "audio_media", 300) + asset("intro-audio", "audio_media", 200) + asset("vignette", "image", 100)
            + "</tourml:Tour>";

    /**
     * Builds one Asset with a single Source whose filesize is size and whose uri ends in the asset
     * id.
     */
    private static String asset(String id, String type, int size) {
        return "<tourml:Asset tourml:id=\"" + id + "\" tourml:type=\"" + type + "\">"
                + "<tourml:Source tourml:uri=\"https://localhost/media/" + id + "\" tourml:filesize=\"" + size + "\"/></tourml:Asset>";
    }

    /** The tour's assets as DownloadManager queues them: with the metadata ref of the same id and type. */
    private static List<DownloadAsset> assets(Tour tour) {
        List<DownloadAsset> assets = new ArrayList<>();
        for (Asset asset : tour.getAssetList()) {
            AssetRef ref = null;
            // An asset is paired with a metadata AssetRef only when both id and type match that
            // ref's id and usage; with several matches the last one wins, and with none the ref
            // stays null.
            for (AssetRef candidate : tour.getTourMetaData().getAssetRefList()) {
                if (asset.getId().equals(candidate.getId()) && asset.getType().equals(candidate.getUsage())) {
                    ref = candidate;
                }
            }
            assets.add(new DownloadAsset(asset, ref, tour.getId()));
        }
        return assets;
    }

    private static List<String> queue(InfoDownload info) {
        List<String> ids = new ArrayList<>();
        for (DownloadAsset asset : info.getAssetsToDownload()) {
            ids.add(asset.getAsset().getId());
        }
        return ids;
    }

    @Test
    public void specificWaitsForTheAssetsTheTourReferences() throws Exception {
        // The false argument turns off Simple XML's strict parsing.
        Tour tour = new Persister().read(Tour.class, TOUR, false);

        InfoDownload info = new SpecificRequiredAssetsDownloadProcess().computeTourAssetsInfos(assets(tour), tour);

        // vignette, the only asset the metadata references, moves to the front, and the other two
        // keep their document order.
        assertEquals(List.of("vignette", "late-audio", "intro-audio"), queue(info));
        // Only vignette is required, so the size to download is its 100.
        assertEquals(1, info.getNbRequiredAssetsToDownload());
        assertEquals(100, info.getTotalSizeToDownload());
    }

    @Test
    public void progressiveWaitsForTheReferencedAssetsAndTheFirstStop() throws Exception {
        Tour tour = new Persister().read(Tour.class, TOUR, false);

        InfoDownload info = new ProgressiveDownloadProcess().computeTourAssetsInfos(assets(tour), tour);

        // The first stop's intro-audio comes first, then the metadata's vignette, then the rest.
        assertEquals(List.of("intro-audio", "vignette", "late-audio"), queue(info));
        assertEquals(2, info.getNbRequiredAssetsToDownload());
        // The required assets are intro-audio at 200 and vignette at 100, which makes 300;
        // late-audio's 300 is not counted.
        assertEquals(300, info.getTotalSizeToDownload());
        // a stop screen waits for all the assets of its stop
        InfoDownload stop = new ProgressiveDownloadProcess().computeStopAssetsInfos(assets(tour));
        assertEquals(3, stop.getNbRequiredAssetsToDownload());
        // All three sizes are counted here: 300 + 200 + 100 = 600.
        assertEquals(600, stop.getTotalSizeToDownload());
    }
}
