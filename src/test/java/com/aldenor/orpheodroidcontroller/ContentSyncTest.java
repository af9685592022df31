/*
 * Runs the controller's download and persistence code end to end against ContentServer, which is
 * started once per class on a free port, plus a second URL on a port left closed. Each test starts
 * work through ServerManager, TourMLDownload or DownloadManager; that work reports through handler
 * callbacks, which store their result in an AtomicReference, and await pumps the main looper until
 * the reference is set. Saved data is then read back through DataFilesPersistence, and load turns
 * the handler callbacks of a read into plain values. ServerManager's singleton is reset before
 * each test so that servers added by one test do not carry into the next.
 */
package com.aldenor.orpheodroidcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;

/**
 * The app against the stand-in content server: the server check, the download of the application,
 * a tour and its assets into the data directory, and the saved copy when the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    /**
     * Base URL of the running ContentServer, ending in a slash.
     */
    private static String live;
    /**
     * Base URL on a port that was bound and then released, so connections to it are refused as
     * long as nothing else takes that port.
     */
    private static String dead;

    private Context context;
    /**
     * Downloads are written through this instance; one test reads them back through a separate
     * instance to check what was stored.
     */
    private IDataPersistence persistence;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for any free port, and start returns the port it bound.
        live = "https://localhost:" + ContentServer.start(0) + "/";
        // The socket closes as soon as its port has been read.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = "https://localhost:" + closed.getLocalPort() + "/";
        }
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        // ServerManager keeps its singleton in the static field instance; clearing it by
        // reflection makes getInstance hand each test a fresh manager.
        ReflectionHelpers.setStaticField(ServerManager.class, "instance", null);
    }

    @Test
    public void theServerCheckPicksTheHttpsServerThatAnswers() throws Exception {
        // This server is registered without its trailing slash, and the assertion below shows that
        // the check stores it with one.
        Server answering = server(live.substring(0, live.length() - 1));
        // the newest server is checked first
        ServerManager.getInstance().addServer(answering);
        // Added last, the dead URL is tried first and has to fail before the answering server is
        // picked.
        ServerManager.getInstance().addServer(server(dead));

        AtomicReference<Server> checked = new AtomicReference<>();
        // checkServers reports the chosen server through this callback, and the stored value ends
        // the wait below.
        ServerManager.getInstance().checkServers(context, checked::set);
        await(() -> checked.get() != null);

        assertSame(answering, checked.get());
        assertEquals(live, answering.getUri());
        // The choice is also kept as the manager's checked server.
        assertSame(answering, ServerManager.getInstance().getCheckedServer());
    }

    @Test
    public void aTourAndItsAssetsAreDownloadedAndReadBack() throws Exception {
        // The application document lists the tour refs, and tourRef fails unless the requested id
        // is among them.
        Application app = downloadApplication(live);
        TourRef ref = tourRef(app, "c71b4d92-3e6a-4f08-b5d1-9a2e8c4f7b60-en");
        Tour tour = downloadTour(live, ref);

        // The process named Complete is selected before downloadTourAssets, which then calls
        // onDownloadedAllAssets when every asset is done, or onFailureDownloadTask for a failed
        // task.
        DownloadManager.getInstance().setDownloadProcess(context, "Complete");
        AtomicReference<Boolean> done = new AtomicReference<>();
        DownloadManager.getInstance().downloadTourAssets(context, tour, persistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAllAssets() {
                done.set(true);
            }

            @Override
            public void onFailureDownloadTask(String taskId, Throwable error) {
                done.set(false);
            }
        });
        // done becomes true only through onDownloadedAllAssets; a failed task sets it to false.
        await(() -> done.get() != null);
        assertTrue(done.get());

        // read back as a screen does: the tour under its TourRef's id, each source by its uri
        IDataPersistence reader = new DataFilesPersistence(context);
        // The tour's last-modified value is stored under the TourRef id, not under the tour URL.
        assertEquals(ref.getLastModified(), reader.getTourLastModified(ref.getId()));
        // load fails the test if the read reports an error.
        Tour saved = load(h -> reader.getTourById(ref.getId(), h)).tour;
        assertEquals(tour.getStopList().size(), saved.getStopList().size());
        for (Asset asset : saved.getAssetList()) {
            SourceDB source = load(h -> reader.getSourceByUri(asset.getSourceList().get(0).getUri(), h)).source;
            // Each source file must sit directly in <dataDir>/assets, and its length must match
            // the filesize recorded in the source.
            File file = new File(source.getFilePath());
            assertEquals(new File(ApplicationIntentFeatures.instance.getDataDir(), "assets/" + file.getName()), file);
            assertEquals(source.getFilesize(), file.length());
        }
        // the map archive is unzipped where the map screens look for it
        String map = load(h -> reader.getSourceByUri(TourMLManager.getInstance()
                .getAsset(saved, "garden-map").getSourceList().get(0).getUri(), h)).source.getFilePath();
        // The unzip folder is the asset path with assets replaced by zips and the .zip suffix
        // dropped, so <dataDir>/assets/m.zip maps to <dataDir>/zips/m, and ImageProperties.xml
        // must be inside it.
        assertTrue(new File(map.replace("assets", "zips").replace(".zip", ""), "ImageProperties.xml").isFile());

        // a source record that an interrupted write left empty reads as missing; the others still load
        String emptied = saved.getAssetList().get(0).getSourceList().get(0).getUri();
        // Opening a FileOutputStream and closing it without writing truncates the record of the
        // first asset's source to zero bytes; the record is named after the last path component of
        // its uri.
        new FileOutputStream(new File(ApplicationIntentFeatures.instance.getDataDir(),
                "database/sources/" + emptied.substring(emptied.lastIndexOf('/') + 1))).close();
        Loaded both = new Loaded();
        // Both uris are read in one call: the emptied record sets error through onFailure, while
        // the second still arrives in onSuccessLoadSources.
        reader.getSourcesByUris(both, List.of(emptied, saved.getAssetList().get(1).getSourceList().get(0).getUri()));
        assertNotNull(both.error);
        assertEquals(1, both.sources.size());
    }

    @Test
    public void anUnreachableServerFallsBackToTheSavedCopy() throws Exception {
        // The application and the -ja tour are downloaded first, so a saved copy exists before the
        // failing request.
        TourRef ref = tourRef(downloadApplication(live), "a3c8e1f0-5b7d-4c2e-9f14-6d8b2e7a1c35-ja");
        downloadTour(live, ref);

        // as the tour screens do: a failed download loads the copy saved under the TourRef's id
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The same tour path is requested on the dead server, so the download fails.
        new TourMLDownload().downloadTour(context, dead + ref.getPath(), persistence, new DownloadHandler() {
            @Override
            public void onFailure(Throwable error) {
                failure.set(error);
            }
        });
        // The handler only overrides onFailure, and the saved copy is then read directly.
        await(() -> failure.get() != null);

        assertTrue(persistence.isTourSaved(ref.getId()));
        Tour saved = load(h -> persistence.getTourById(ref.getId(), h)).tour;
        assertEquals(ref.getId(), saved.getId());
        // Checking a stop title shows that the stored copy is the tour downloaded earlier and that
        // its non-ASCII text survived the save.
        assertEquals("大手門", saved.getStopList().get(1).getTitle());
    }

    /**
     * Downloads app/<application id> from the given server and returns the parsed Application. The
     * handler stores either the Application or the error in one reference, and the assertion
     * message prints whichever arrived.
     */
    private Application downloadApplication(String server) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new TourMLDownload().downloadApplication(context, server + "app/" + AppId.getApplicationID(context),
                persistence, new DownloadHandler() {
                    @Override
                    public void onDownloadedApplication(Application application) {
                        result.set(application);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        result.set(error);
                    }
                });
        await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Application);
        return (Application) result.get();
    }

    /**
     * Same pattern for the tour at the TourRef's path, where the result must be a Tour.
     */
    private Tour downloadTour(String server, TourRef ref) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new TourMLDownload().downloadTour(context, server + ref.getPath(), persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour tour) {
                result.set(tour);
            }

            @Override
            public void onFailure(Throwable error) {
                result.set(error);
            }
        });
        await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Tour);
        return (Tour) result.get();
    }

    /**
     * Looks up the TourRef by id in the application, and fails with the id as the message when
     * none is found.
     */
    private static TourRef tourRef(Application app, String id) {
        TourRef ref = TourMLManager.getInstance().getTourRef(app, id);
        assertNotNull(id, ref);
        return ref;
    }

    /**
     * Builds a Server with only its uri set.
     */
    private static Server server(String uri) {
        Server server = new Server();
        server.setUri(uri);
        return server;
    }

    /** What a persistence read handed to its handler. */
    private static final class Loaded extends PersistenceHandler {
        /**
         * Each field stays null unless its matching callback runs.
         */
        Tour tour;
        SourceDB source;
        List<SourceDB> sources;
        Throwable error;

        @Override
        public void onSuccessLoadTour(Tour tour) {
            this.tour = tour;
        }

        @Override
        public void onSuccessLoadSource(SourceDB source) {
            this.source = source;
        }

        @Override
        public void onSuccessLoadSources(List<SourceDB> sources) {
            this.sources = sources;
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
        }
    }

    /**
     * The read must call its handler before it returns, because the fields are checked right away;
     * any onFailure fails the test.
     */
    private static Loaded load(java.util.function.Consumer<PersistenceHandler> read) {
        Loaded loaded = new Loaded();
        read.accept(loaded);
        assertNull(loaded.error);
        return loaded;
    }

    /** Runs the main looper until the background work has called back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no callback");
            }
            // Idling runs whatever the background work has posted to the main looper, so handlers
            // delivered there get to run.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads make progress between checks.
            Thread.sleep(10);
        }
    }
}
