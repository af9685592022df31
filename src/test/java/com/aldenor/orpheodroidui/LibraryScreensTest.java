package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidui.debug.DebugActivity;
import com.aldenor.orpheodroidui.debug.LogcatActivity;
import com.aldenor.orpheodroidui.debug.UartDebugActivity;
import com.aldenor.orpheodroidui.favorites.FavoritesActivity;
import com.aldenor.orpheodroidui.home.HomeActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.scenarios.bag.BagActivity;
import com.aldenor.orpheodroidui.scenarios.score.ScoreActivity;
import com.aldenor.orpheodroidui.tours.ToursActivity;
import com.aldenor.orpheodroidui.tours.details.TourActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;

/**
 * The tour menu and the library's own screens, reached with taps from the start against the
 * sample content: the treasure hunt's tabs (score, bag, visited stops), the drawer's tours list,
 * a tour's details with its gallery, its QR code lock and its price, a tour started straight from
 * the drawer, the favorites, the home, the user manual, the score bubble and screen, the bag
 * screen, and the debug screens behind the held title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryScreensTest {

    /**
     * Built anew by each test, in openTreasureHunt or at the start of the test, so no screen stack
     * carries over from one test to the next.
     */
    private Host host;

    /**
     * A JUnit rule, so it is in place around each test method, including the launch.
     */
    @Rule
    public final Servers servers = new Servers();

    /**
     * Taps each label in order. A label that matches nothing fails the test, and the message names
     * the top screen's class and its texts.
     */
    private void tap(String... taps) throws Exception {
        for (String t : taps) {
            assertTrue("nothing to tap for \"" + t + "\" on " + host.top().getClass().getSimpleName() + " " + host.texts(), host.tap(t));
            // Lets the screen the tap opened come up before the next label is looked for.
            host.settle();
        }
    }

    /** From the launcher to the treasure hunt's tour menu. */
    private void openTreasureHunt() throws Exception {
        host = new Host();
        assertTrue(host.launch());
        // The first screens come in this order: permission, language, start, then the tour in the
        // list.
        tap("Allow", "English", "Start", "Treasure hunt");
        // every tour of the list has its reservation button's title
        assertTrue(host.texts().toString(), host.texts().contains("Book a guided visit"));
        tap("tour_start");
    }

    @Test
    public void theScenarioTourMenuShowsTheScoreTheBagAndTheVisitedStops() throws Exception {
        openTreasureHunt();
        // No stop has been visited yet, so the score starts at zero.
        assertTrue(host.texts().toString(), host.texts().contains("0 point"));
        tap("Bag");
        assertTrue(host.texts().toString(), host.texts().contains("Nothing yet"));
        // the hall holds a key and a map
        tap("Stops", "The great hall", "back");
        tap("Score");
        // the hall's poi_score, shown once the menu is back on top
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Your score", "10 points")));
        tap("Bag");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Objects", "Golden key", "Clues", "Old map")));
        tap("Visited");
        assertTrue(host.texts().toString(), host.texts().contains("The great hall"));
        tap("Score", "Open the bag");
        // The score tab's button opens the full bag screen, which lists the same objects.
        assertEquals(BagActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Golden key", "Old map")));
    }

    @Test
    public void theDrawerListsTheToursAndALockedTourOpensWithItsQRCodeThenStaysUnpaid() throws Exception {
        openTreasureHunt();
        tap("actionbar_custom_view_menu", "All tours");
        assertEquals(ToursActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Castle walk", "Treasure hunt", "Night visit")));
        tap("Night visit", "Scan the tour code to unlock");
        assertEquals(TourQRCodeActivity.class, host.top().getClass());
        // The tour's code, read as if scanned, unlocks its details page.
        tap("qrcode=IHA-NIGHT-VISIT");
        assertEquals(TourActivity.class, host.top().getClass());
        tap("Buy the tour");
        // no billing service here: the tour stays locked
        assertEquals("Purchase is not available right now.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().toString(), host.texts().contains("Buy the tour"));
    }

    @Test
    public void theCardStopAddsAFavoriteThatTheDrawerLists() throws Exception {
        openTreasureHunt();
        tap("Stops", "Portrait of the lord", "actionbar_custom_view_plus", "back");
        tap("actionbar_custom_view_menu", "My favorites");
        assertEquals(FavoritesActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Portrait of the lord", "Unknown painter")));
        // the row's image is the stop's poi_thumbnail
        Bitmap shown = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.favorites_image)).getDrawable()).getBitmap();
        // sameAs compares size, configuration and pixels. The path is read from the working
        // directory of the test run.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile("stubs/server/content/media/hunt.png")));
    }

    @Test
    public void theDrawerOpensTheLibraryHomeWhoseBlocksDoTheirAction() throws Exception {
        openTreasureHunt();
        tap("actionbar_custom_view_menu", "Home");
        assertEquals(HomeActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Welcome", "All tours", "My favorites", "Change language")));
        assertNotNull(((ImageView) host.top().findViewById(R.id.home_block_img_background)).getDrawable());
        tap("My favorites");
        assertEquals(FavoritesActivity.class, host.top().getClass());
    }

    @Test
    public void theManualStopOpensTheUserManual() throws Exception {
        openTreasureHunt();
        tap("Stops", "How to use the guide");
        assertEquals(UserManualActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Choose a tour in the list."));
    }

    @Test
    public void aVisitShowsItsScoreBubbleWhichOpensTheScore() throws Exception {
        // the bubbles come through the process's local broadcasts: a new process for this test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        openTreasureHunt();
        tap("Stops");
        // the bubbles leave after 5 s: the host stops waiting as soon as the screen is quiet
        System.setProperty("host.quiet.ms", "0");
        // The property is cleared in finally, so a failed tap does not leave later tests with no
        // wait.
        try {
            tap("The great hall");
        } finally {
            System.clearProperty("host.quiet.ms");
        }
        // Checked right after settling, within the bubble's 5 s.
        assertTrue(host.texts().toString(), host.texts().contains("10 points"));
        tap("10 points");
        assertEquals(ScoreActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Your score", "10 points")));
    }

    @Test
    public void theDrawerOpensAToursGalleryOrTheTourStraightThroughTheDownloadDialog() throws Exception {
        host = new Host();
        assertTrue(host.launch());
        // The drawer is opened from the started castle walk, and its tours list leads to the
        // treasure hunt's details.
        tap("Allow", "English", "Start", "Castle walk", "Start the tour", "actionbar_custom_view_menu", "All tours", "Treasure hunt");
        assertEquals(TourActivity.class, host.top().getClass());
        // the first image of the tour's gallery, with its description
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("The castle courtyard", "45min")));
        tap("actionbar_custom_view_menu", "Start the treasure hunt");
        // the block's tour, downloaded by the dialog, without its details page
        assertEquals(MenuActivity.class, host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Treasure hunt", "The great hall")));
    }

    @Test
    public void holdingTheTitleOpensTheDebugScreensWithTheirCode() throws Exception {
        openTreasureHunt();
        // Holding the title asks for a code, which is typed key by key and then confirmed.
        tap("hold=actionbar_custom_view_title", "1", "3", "7", "9", "OK");
        assertEquals(DebugActivity.class, host.top().getClass());
        // the application document's date
        assertTrue(host.texts().toString(), host.texts().contains("2026-04-01T09:00:00"));
        tap("Logcat");
        assertEquals(LogcatActivity.class, host.top().getClass());
        tap("back", "UART debug");
        assertEquals(UartDebugActivity.class, host.top().getClass());
    }
}
