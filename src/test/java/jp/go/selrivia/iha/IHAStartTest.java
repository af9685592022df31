/*
 * Runs the app from its launcher through Host against the local content server and checks each
 * screen by its activity class and visible texts. Each test gets a fresh Host from setUp. tap
 * fails the test when nothing matches and then settles. assertShows compares the top activity and
 * requires all the given texts, and recorded listens to activity lifecycle callbacks to see which
 * screens came and went. Tests without a server clear the ServerManager singleton, and the slow
 * network one test sets is undone after each test.
 */
package jp.go.selrivia.iha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.debug.DebugActivity;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.orpheodroidui.loading.LottieActivity;
import com.aldenor.orpheodroidui.loading.TriggeringPermissionActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;
import jp.go.selrivia.iha.tours.ToursActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;

/**
 * The IHA app from the launcher, as a user goes through it, against the stand-in content server:
 * languages, home, tours, a tour, its download and its menu, the practical-info button, the
 * errors when no server answers, and the switch to another application by its QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class IHAStartTest {

    private static final String SERVER = "https://localhost:" + ContentServer.DEFAULT_PORT + "/";
    /**
     * Tour ids carry their language as an -en suffix; DownloadActivity takes them in its tour
     * extra.
     */
    private static final String CASTLE_EN = "a3c8e1f0-5b7d-4c2e-9f14-6d8b2e7a1c35-en";
    private static final String GARDEN_EN = "c71b4d92-3e6a-4f08-b5d1-9a2e8c4f7b60-en";
    /**
     * An application id the content server knows; AppId returns it once its QR code is scanned.
     */
    private static final String HARBOUR_APP = "3b7e9a4c-1d2f-4e6a-8c5b-9f0e2d4a6c18";

    private Context context;
    private Host host;

    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new Host();
    }

    /**
     * ContentServer.assetBytesPerSecond is static: after a test that fed network=slow, later tests
     * would otherwise still download at 2048 bytes per second.
     */
    @After
    public void fastNetwork() {
        ContentServer.assetBytesPerSecond = 0;
    }

    private void tap(String tap) throws Exception {
        assertTrue("nothing to tap for " + tap, host.tap(tap));
        host.settle();
    }

    private void assertShows(Class<? extends Activity> screen, String... texts) {
        assertEquals(screen, host.top().getClass());
        // The failure message is the full list of visible texts, to show what the screen held
        // instead.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of(texts)));
    }

    /** A fresh install, in English, up to the tours list. */
    private void toEnglishTours() throws Exception {
        assertTrue(host.launch());
        tap("Allow");
        tap("English");
        // home_start is a view id name, so the tap works whatever the language of the button text.
        tap("home_start");
    }

    /** The classes of the activities that go through this lifecycle callback, in order. */
    private List<Class<?>> recorded(String callback) {
        List<Class<?>> activities = new ArrayList<>();
        // A dynamic proxy implements every callback at once. Only the one with the matching name
        // records the class of its first argument, the activity, and each returns null since all
        // are void. The list keeps filling while the app runs, so it must be taken before the
        // launch to see the first screens.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals(callback)) activities.add(args[0].getClass());
                    return null;
                }));
        return activities;
    }

    @Test
    public void theLanguageIsAskedAndTheHomeShownOnlyOnce() throws Exception {
        List<Class<?>> created = recorded("onActivityCreated");
        assertTrue(host.launch());
        assertShows(TriggeringPermissionActivity.class, "Allow");
        tap("Allow");
        assertShows(LanguagesActivity.class, "日本語", "English");
        // the loading, paused while the system asked for the Bluetooth permission, loaded once
        assertEquals(1, Collections.frequency(created, LanguagesActivity.class));
        tap("日本語");
        assertShows(HomeActivity.class, "城と庭園をめぐる音声ガイドへようこそ。", "はじめる");
        tap("はじめる");
        assertShows(ToursActivity.class, "ツアー", "城めぐり", "庭園散策");
        // Texts the Japanese tours list must not show, the castle tour's English title among them.
        assertFalse(host.texts().contains("ご案内"));
        assertFalse(host.texts().contains("Castle walk"));

        // the next start: the saved language and the home already seen lead to the tours at once
        assertTrue(host.launch());
        assertShows(ToursActivity.class, "城めぐり", "庭園散策");
    }

    @Test
    public void anApplicationWithOneLanguageIsShownInItWithoutAsking() throws Exception {
        assertTrue(host.launch());
        tap("Allow");
        Application application = TourMLManager.getInstance().getCurrentApplication();
        // Dropping Japanese leaves English as the only language, and the application is saved
        // before LanguagesActivity is started directly.
        application.getApplicationMetadata().getLanguageList().removeIf(language -> language.getLang().equals("ja"));
        new DataFilesPersistence(context).saveApplication(application, new PersistenceHandler() { });

        host.start(new Intent(context, LanguagesActivity.class));
        host.settle();
        assertShows(HomeActivity.class, "Welcome to the audio guide of the castle and its garden.");
    }

    @Test
    public void aTourShowsItsDescriptionAndItsReservationPage() throws Exception {
        toEnglishTours();
        tap("Castle walk");
        assertShows(TourActivity.class, "Castle walk", "Start the tour", "Book a guided visit");
        WebView description = host.top().findViewById(R.id.tour_description);
        // The description comes through loadDataWithBaseURL, so its HTML is read from the shadow's
        // last loaded data, not from an address.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("From the main gate up to the keep."));

        // the castle names its page through a translation key, the garden gives it directly
        tap("Book a guided visit");
        assertEquals(SERVER + "pages/reservation-en.html", reservationPage());
        // Two backs: from the reservation page to the castle tour, then to the tours list.
        tap("back");
        tap("back");
        tap("Garden stroll");
        tap("Book a guided visit");
        assertEquals(SERVER + "pages/reservation-en.html", reservationPage());
    }

    /**
     * Fails the test unless the reservation page is on top, then returns the address its web view
     * loaded last.
     */
    private String reservationPage() {
        assertEquals(StopHTMLActivity.class, host.top().getClass());
        WebView page = host.top().findViewById(com.aldenor.orpheodroidui.R.id.stop_html_webview);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void aTourIsDownloadedWithProgressThenOpensOnItsFirstTabAndLaterWithoutServer() throws Exception {
        toEnglishTours();
        tap("Castle walk");
        // From here media come at 2048 bytes per second, so the download lasts long enough for the
        // progress text to change.
        tap("network=slow");
        // Tapped without settling, and the started DownloadActivity is shown by hand, so the
        // progress listener is on its text before settle lets the download run.
        assertTrue(host.tap("Start the tour"));
        host.start(shadowOf(host.top()).getNextStartedActivity());
        assertEquals(DownloadActivity.class, host.top().getClass());
        List<String> progress = new ArrayList<>();
        TextView downloading = host.top().findViewById(R.id.download_downloading);
        downloading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        host.settle();
        // Any one text in the form "Downloading N %" is enough; how many appear depends on timing.
        assertTrue(progress.toString(), progress.stream().anyMatch(text -> text.matches("Downloading \\d+ %")));
        assertShows(MenuActivity.class, "List", "Main gate", "The keep");
        // The media file is saved under its server address, which lets the later start without a
        // server open the tour.
        assertTrue(new DataFilesPersistence(context).isSourceSaved(SERVER + "media/castle_gate.wav"));

        // no server any more: the saved copy opens, a tour never downloaded gives an error
        ReflectionHelpers.setStaticField(ServerManager.class, "instance", null);
        Activity menu = host.top();
        host.start(new Intent(context, DownloadActivity.class).putExtra("tour", CASTLE_EN));
        host.settle();
        // A new MenuActivity, not the one left below, shows the castle tour.
        assertNotSame(menu, host.top());
        assertShows(MenuActivity.class, "Main gate", "The keep");

        host.start(new Intent(context, DownloadActivity.class).putExtra("tour", GARDEN_EN));
        host.settle();
        assertShows(DownloadActivity.class, "Error", "The tour could not be downloaded.");
        // OK closes the error, and the menu below comes back.
        tap("OK");
        assertEquals(MenuActivity.class, host.top().getClass());
    }

    @Test
    public void aSavedTourWhoseMediaAreMissingAsksForTheInternetWithoutServer() throws Exception {
        toEnglishTours();
        // A holder the anonymous handler can set, since the locals it captures must stay
        // effectively final.
        AtomicBoolean saved = new AtomicBoolean();
        // Only the tour XML is fetched here, not its media as the download through
        // DownloadActivity does.
        new TourMLDownload().downloadTour(context, SERVER + "tours/" + GARDEN_EN + ".xml", new DataFilesPersistence(context),
                new DownloadHandler() {
                    @Override
                    public void onDownloadedTour(Tour tour) {
                        saved.set(true);
                    }
                });
        host.settle();
        assertTrue(saved.get());

        ReflectionHelpers.setStaticField(ServerManager.class, "instance", null);
        host.start(new Intent(context, DownloadActivity.class).putExtra("tour", GARDEN_EN));
        host.settle();
        // Unlike a tour never downloaded, a saved tour whose media are missing asks for the
        // internet.
        assertShows(DownloadActivity.class, "Error", "Please connect to the internet.");
    }

    @Test
    public void theInfoButtonOpensThePracticalInformationAndIsGoneInsideATour() throws Exception {
        toEnglishTours();
        tap("actionbar_custom_view_home");
        // Practical information opens in a MenuActivity whose own home button is hidden.
        assertShows(MenuActivity.class, "Practical information", "Getting here", "Opening hours");
        assertFalse(host.top().findViewById(com.aldenor.orpheodroidui.R.id.actionbar_custom_view_home).isShown());
    }

    @Test
    public void withNoServerTheLoadingScreenShowsItsError() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With the Wi-Fi and mobile network info removed, the app has no connection and the
        // loading fails.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(host.launch());
        tap("Allow");
        assertShows(LoadingActivity.class, "The content could not be downloaded.", "No internet connection.");
    }

    /** The debug screen's "Scan another project": the boot screen's QR code reader sees the code. */
    private void scanFromTheDebugScreen(String code) throws Exception {
        assertTrue(host.launch());
        tap("Allow");
        host.start(new Intent(context, DebugActivity.class));
        tap("debug_btn_data_scan");
        assertShows(BootActivity.class, "Scan the QR code of another project.");
        // The qrcode feed returns false unless a QR reader shows and its camera previews, and tap
        // then fails the test.
        tap("qrcode=" + code);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCodeOfAnotherApplicationLoadsItWithItsLoadingAnimation() throws Exception {
        // Taken before the launch in scanFromTheDebugScreen, so the Lottie screen is caught even
        // though it is gone by the end.
        List<Class<?>> resumed = recorded("onActivityResumed");
        scanFromTheDebugScreen(HARBOUR_APP);
        // The scanned code becomes the application id.
        assertEquals(HARBOUR_APP, AppId.getApplicationID(context));
        // its animation played to its end, then its only language led to its home
        assertTrue(resumed.toString(), resumed.contains(LottieActivity.class));
        assertShows(HomeActivity.class, "Welcome to the harbour museum.");
    }

    @Test
    public void aCodeThatTheServerDoesNotKnowEndsInTheLoadingError() throws Exception {
        scanFromTheDebugScreen("NOT-A-PROJECT");
        // An unknown project ends on the same messages as having no network.
        assertShows(LoadingActivity.class, "The content could not be downloaded.", "No internet connection.");
    }
}
