/*
 * Drives the app in a Robolectric run through a Host, tapping labels, view id names, gestures
 * ("swipe=left") or "back", and then checks which activity is on top and which texts it shows.
 * Each test starts from the tour's menu that the set-up reaches, and between visits it taps "back"
 * to return there. The helpers tie the steps together: go asserts that each tap found a target and
 * lets the app settle, and shows compares the top activity and its visible texts. The fixed screen
 * qualifiers and native graphics mode give real view sizes and drawn pixels for the layout and
 * tile checks.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The treasure house tour (stubs/server/content/tours/e6d65720-...) holds one stop of each media
 * type. Each test starts the app, picks English, opens the tour's menu and visits the stops of one
 * kind from there, the way a visitor taps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MediaStopsTest {

    /**
     * JUnit runs this rule's set-up and tear-down around each test, so the servers it holds are
     * there for the whole visit.
     */
    @Rule
    public final Servers servers = new Servers();

    /**
     * Recreated in the set-up before every test, so no state carries from one test to the next.
     */
    private Host host;

    @Before
    public void openTheTreasureHouse() throws Exception {
        host = new Host();
        // A failed launch ends the test here, before any tap is tried on a screen that isn't
        // there.
        assertTrue(host.launch());
        host.settle();
        // Order matters: each label is only on screen after the tap before it has been handled, so
        // every later test starts on the tour's menu.
        for (String tap : new String[] {"Allow", "English", "Start", "Treasure house", "Start the tour"}) go(tap);
    }

    private void go(String tap) throws Exception {
        // The message lists every text on screen, which shows at once which screen the tap was
        // tried on.
        assertTrue("nothing to tap for " + tap + " in " + host.texts(), host.tap(tap));
        // Each tap is followed by a settle, so the next check sees the screen the tap led to and
        // not the one before it.
        host.settle();
    }

    private void shows(Class<? extends Activity> screen, String... texts) {
        assertEquals(screen, host.top().getClass());
        // Texts are trimmed first because contains() matches whole strings only; a label with
        // padding would not equal the expected text.
        List<String> shown = host.texts().stream().map(String::trim).collect(Collectors.toList());
        for (String text : texts) assertTrue(text + " not in " + shown, shown.contains(text));
    }

    /** Each tap on the player's button turns it to the other state: play, then pause, or the reverse. */
    private void playAndPause() {
        ImageView button = host.top().findViewById(R.id.mediacontroller_playButton);
        for (int tap = 0; tap < 2; tap++) {
            // The constant state of the drawable is kept before the tap and compared by reference
            // afterwards, so any change of image counts as a change of state, whatever the images
            // are.
            Drawable.ConstantState before = button.getDrawable().getConstantState();
            assertTrue(host.tap("mediacontroller_playButton"));
            assertNotSame(before, button.getDrawable().getConstantState());
        }
    }

    @Test
    public void audioStopPlaysItsSoundAndChainsToTheCardAndTheSlideshow() throws Exception {
        go("Bronze mirror");
        // The duration label comes from the audio file itself, and the chained stop shows up as a
        // tappable text.
        shows(StopActivity.class, "00:02", "Folding screen");   // the WAV lasts 2 s; next stop in the chain
        ImageView play = host.top().findViewById(R.id.mediacontroller_playButton);
        Drawable.ConstantState before = play.getDrawable().getConstantState();
        assertTrue(host.tap("mediacontroller_playButton"));
        assertNotSame(before, play.getDrawable().getConstantState());   // play <-> pause
        // A seek from the keys starts no drag: the time goes on as the sound plays.
        SeekBar bar = host.top().findViewById(R.id.mediacontroller_timelineSeekBar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Moves the main looper's clock on by one second so that the timed update of the
        // current-time label runs before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", ((TextView) host.top().findViewById(R.id.mediacontroller_currentTimeTextView)).getText().toString());
        // Lets the pending playback callbacks run out before leaving the stop.
        host.settle();
        go("Folding screen");
        shows(StopActivity.class, "Map of the capital", "Unknown painter", "17th century",
                "[web] Six panels show the streets, temples and river of the old capital.", "Bronze mirror", "Tea bowls");
        go("Tea bowls");
        shows(StopActivity.class, "Green glaze Oribe ware, around 1610", "Folding screen");
        go("stop_slideshow_arrow_right");
        shows(StopActivity.class, "Black raku Raku ware, 16th century");
        go("swipe=right");   // back to the first slide
        shows(StopActivity.class, "Green glaze Oribe ware, around 1610");
    }

    @Test
    public void imageStopsShowTheirPictures() throws Exception {
        go("Lacquer box");
        shows(StopActivity.class, "The lid, with a pine tree in gold.", "00:02");
        go("swipe=left");   // the box turns round: its other image and description
        shows(StopActivity.class, "Inside, the trays for the brushes.");
        assertTrue(host.top().findViewById(R.id.stop_flip_images_image_2).isShown());
        go("back");
        go("Restored scroll");
        assertNotNull(((ImageView) host.top().findViewById(R.id.stop_juxtapose_img_before)).getDrawable());
        assertNotNull(((ImageView) host.top().findViewById(R.id.stop_juxtapose_img_after)).getDrawable());
        go("swipe=right");   // the slider follows the finger from a quarter to three quarters of the width
        // The share of the container taken by the before-image layout is where the slider ended
        // up.
        float shown = host.top().findViewById(R.id.stop_juxtapose_layout_before).getWidth()
                / (float) host.top().findViewById(R.id.stop_juxtapose_container).getWidth();
        // The tolerance of 0.02 accepts any share from 0.73 to 0.77 of the width.
        assertEquals(0.75, shown, 0.02);
        go("back");
        go("Map of the capital in detail");
        shows(StopActivity.class, "[web] A folding screen with a map of the old capital.");
        go("stop_zoom_sliding_content_img_expand");   // the description slides down: the image shows
        // The tile layers above the placeholder draw the zip's tiles: the top left one and the bottom right one differ.
        ViewGroup tiles = host.top().findViewById(R.id.stop_zoom_tileview);
        // An ARGB_8888 bitmap keeps an alpha channel, so a spot where no tile was drawn reads back
        // as transparent.
        Bitmap drawn = Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (!(tiles.getChildAt(i) instanceof ImageView)) tiles.getChildAt(i).draw(new Canvas(drawn));
        // Samples are taken at one eighth and seven eighths of the first child's width along the
        // diagonal: for a child 1080 px wide these are pixels (135, 135) and (945, 945).
        int size = tiles.getChildAt(0).getWidth(), topLeft = drawn.getPixel(size / 8, size / 8), bottomRight = drawn.getPixel(size * 7 / 8, size * 7 / 8);
        // Full alpha at both points shows that a tile covers each spot, which rules out two equal
        // transparent pixels passing the inequality below.
        assertEquals(0xff, Color.alpha(topLeft));
        assertEquals(0xff, Color.alpha(bottomRight));
        assertNotEquals(topLeft, bottomRight);
    }

    @Test
    public void videoStopsPlayWithSubtitlesAndIn360() throws Exception {
        go("Making a sword");
        shows(StopActivity.class, "The blade is folded many times.", "00:00", "00:03");
        // The player on an ordinary video stop and on the 360° one is checked the same way.
        playAndPause();
        go("back");
        go("The great hall in 360°");
        shows(StopVideo360Activity.class, "00:00", "00:03", "The great hall in 360°");
        playAndPause();
    }

    @Test
    public void webStopsShowTheirPagesAndFollowStopLinks() throws Exception {
        go("About the collection");
        // Web content appears among the texts with a "[web]" prefix, and the whole page text has
        // to match, double space included.
        shows(StopActivity.class, "[web] The treasure house keeps the temple's gifts since the 8th century.  Listen to the bronze mirror");
        go("link=stop://21");   // keycode 21: the bronze mirror
        shows(StopActivity.class, "00:02", "Folding screen");
        go("back");
        go("back");
        go("Visiting the treasure house");
        shows(StopActivity.class, "[web] https://localhost:18443/pages/treasures-en.html");
        go("back");
        go("Garden panorama");
        // The panorama page is opened from the unpacked zip, and its query carries the language
        // chosen in the set-up.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.endsWith("/zips/treasures_panorama/index.html?lang=en")));
    }

    @Test
    public void nextInteractiveGridAndUnknownTabsLeadToTheirStops() throws Exception {
        go("Towards the armour room");
        shows(StopActivity.class, "Go down the stairs to the armour room.", "Making a sword");
        go("Making a sword");
        shows(StopActivity.class, "The blade is folded many times.");
        go("back");
        go("back");
        go("Choose a room");
        shows(StopActivity.class, "Where do you want to go?");
        go("stop_interactive_item_image");   // the first room: the bronze mirror
        shows(StopActivity.class, "00:02", "Folding screen");
        go("back");
        go("back");
        go("Highlights");
        go("Tea bowls");
        shows(StopActivity.class, "Green glaze Oribe ware, around 1610");
        go("back");
        go("News");
        assertTrue(host.top().findViewById(R.id.stop_unknown_textview).isShown());   // a tab type the menu does not know
        // Exactly two texts on screen must equal the title, no more and no fewer.
        assertEquals(2, host.texts().stream().filter("Exhibition news"::equals).count());
    }
}
