/*
 * Reads application.xml and tour.xml from the tourml test resources into the model with Simple
 * XML, and checks the fields read from tour refs, menu and home blocks, languages, stops, assets,
 * sources and connections. A second test round-trips a tour through Gson, then builds a SourceDB
 * from one of its sources and checks the file name and path it derives. Property sets are searched
 * with values, which gathers every match rather than only the first.
 */
package com.aldenor.orpheodroidmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * The server's TourML documents read into the model with Simple XML, and the Gson copy that the
 * persistence keeps of a tour.
 */
public class TourMLDocumentsTest {

    /**
     * getResourceAsStream gives null when the resource is absent; the stream is closed once
     * parsing ends.
     */
    private static <T> T read(Class<T> type, String name) throws Exception {
        try (InputStream in = TourMLDocumentsTest.class.getResourceAsStream("/tourml/" + name)) {
            return new Persister().read(type, in);
        }
    }

    /** Every value of a property, compared as TourMLManager does (name ignoring case). */
    private static List<String> values(PropertySet set, String name) {
        // Keeps document order and duplicates, so a property repeated in a set yields several
        // values, as tour_ref does below.
        List<String> found = new ArrayList<>();
        for (Property p : set.getList())
            if (p.getName().equalsIgnoreCase(name))
                found.add(p.getProperty());
        return found;
    }

    @Test
    public void readsTheApplicationAndTourDocuments() throws Exception {
        Application app = read(Application.class, "application.xml");
        assertEquals("iha", app.getId());
        assertEquals("2024-05-01T10:00:00", app.getLastModified());

        TourRef ref = app.getTourRefList().get(0);
        assertEquals(2, app.getTourRefList().size());
        assertEquals("castle-ja", ref.getId());
        assertEquals("tour/castle-ja", ref.getPath());
        // A line break inside the title is kept as-is.
        assertEquals("城の\nツアー", ref.getTitle());
        assertEquals("castle", ref.getGATitle());
        assertEquals(List.of("1"), values(ref.getPropertySet(), "tour_index"));
        // The second ref is read as preloaded.
        assertTrue(app.getTourRefList().get(1).isPreloaded());

        Block menu = app.getApplicationMetadata().getMenu().getBlocks().get(0);
        assertEquals(2, app.getApplicationMetadata().getMenu().getBlocks().size());
        assertEquals(List.of("TOURS"), values(menu.getPropertySet(), "action"));
        Asset menuImage = app.getAssetList().get(0);
        // The menu block's AssetRef points to the application's first asset by id.
        assertEquals(menu.getAssetRefList().get(0).getId(), menuImage.getId());
        assertEquals("image", menu.getAssetRefList().get(0).getUsage());
        assertEquals("https://example.org/media/menu_tours.png", menuImage.getSourceList().get(0).getUri());
        Block home = app.getApplicationMetadata().getHome().getBlocks().get(0);
        // tour_ref appears twice in the home block, and both values come back in order.
        assertEquals(List.of("castle", "garden"), values(home.getPropertySet(), "tour_ref"));
        assertEquals(2, app.getApplicationMetadata().getHome().getBlocks().size());
        // server_local_uri is read from the first Config entry.
        assertEquals(List.of("https://127.0.0.1:8443/"),
                values(app.getApplicationMetadata().getConfigList().get(0).getPropertySet(), "server_local_uri"));

        Language ja = app.getApplicationMetadata().getLanguageList().get(0);
        assertEquals("ja", ja.getLang());
        assertEquals("日本語", ja.getValue());
        assertEquals("https://example.org/flags/ja.png", ja.getUri());
        assertEquals("en", app.getApplicationMetadata().getLanguageList().get(1).getLang());
        // The translations come from the application loaded above and are looked up by language
        // and key.
        TranslationManager.getInstance().init(app);
        assertEquals("ツアー", TranslationManager.getInstance().getTranslation(null, "ja", "menu_tours"));
        assertEquals("Tours", TranslationManager.getInstance().getTranslation(null, "en", "menu_tours"));

        Tour tour = read(Tour.class, "tour.xml");
        // the saved tour is found again under its TourRef's id
        assertEquals(ref.getId(), tour.getId());
        assertEquals(ref.getLastModified(), tour.getLastModified());
        assertEquals("ja", tour.getLang());
        // The property name matches despite the different case, and the colour stays as its signed
        // decimal text.
        assertEquals(List.of("-65536"), values(tour.getTourMetaData().getPropertySet(), "TOUR_COLOR"));
        assertEquals("vignette", tour.getTourMetaData().getAssetRefList().get(0).getUsage());
        assertEquals("map-1", tour.getTourMetaData().getAppResourceList().get(0).getId());

        assertEquals(3, tour.getStopList().size());
        Stop s1 = tour.getStopList().get(0);
        assertEquals("s1", s1.getId());
        assertEquals("list item", s1.getView());
        assertEquals("入口", s1.getTitle());
        // gATitle is read as a field, without a getter.
        assertEquals("entrance", s1.gATitle);
        assertEquals("img-1", s1.getAssetRefList().get(0).getId());
        assertEquals("image", s1.getAssetRefList().get(0).getUsage());
        assertEquals(List.of("135.7681"), values(tour.getStopList().get(1).getPropertySet(), "geoposition_longitude"));

        Asset image = tour.getAssetList().get(0);
        assertEquals("image", image.getType());
        // The value keeps its surrounding spaces.
        assertEquals(List.of(" 12 "), values(image.getPropertySet(), "image_timecode"));
        assertEquals(4096, image.getSourceList().get(0).getFilesize());
        // isAnArchive is false for the image's source and true for the map's source.
        assertFalse(image.getSourceList().get(0).isAnArchive());
        Source map = tour.getAssetList().get(2).getSourceList().get(0);
        assertTrue(map.isAnArchive());
        assertEquals(List.of("2000"), values(map.getPropertySet(), "map_width"));

        Connection next = tour.getConnectionList().get(1);
        assertEquals(2, tour.getConnectionList().size());
        assertEquals("s2", next.getSrcId());
        assertEquals("s3", next.getDestId());
        assertEquals("next", next.getUsage());
    }

    @Test
    public void gsonCopyKeepsTheTourWhole() throws Exception {
        Tour tour = read(Tour.class, "tour.xml");
        // as DataFilesPersistence.saveTour and getTourById do
        String json = new Gson().toJson(tour);
        Tour back = new Gson().fromJson(json, Tour.class);

        assertNotSame(tour, back);
        // Serializing the copy again must give the same JSON text, so the round trip neither loses
        // nor changes any field.
        assertEquals(json, new Gson().toJson(back));
        assertEquals("castle-ja", back.getId());
        assertEquals("entrance", back.getStopList().get(0).gATitle);
        // A non-ASCII property value survives the round trip.
        assertEquals("門", back.getAssetList().get(0).getPropertySet().getList().get(0).getProperty());
        assertEquals(16384, back.getAssetList().get(2).getSourceList().get(0).getFilesize());
        assertEquals("s3", back.getConnectionList().get(1).getDestId());

        // a downloaded source is stored under <dataDir>/assets/<last path component of its uri>,
        // the path DataFilesPersistence rebuilds when it reads the source back
        Source map = back.getAssetList().get(2).getSourceList().get(0);
        // The SourceDB is built from the map source and a base directory, then round-tripped
        // through Gson like a stored record.
        SourceDB saved = new Gson().fromJson(new Gson().toJson(new SourceDB(map, "/data/assets/")), SourceDB.class);
        assertEquals("map1.zip", saved.getFileName());
        // The path is the base directory followed by the file name: /data/assets/ plus map1.zip.
        assertEquals("/data/assets/map1.zip", saved.getFilePath());
        assertEquals(map.getUri(), saved.getUri());
        // The archive flag is carried over from the source.
        assertTrue(saved.isAnArchive());
    }
}
