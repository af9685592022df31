package com.aldenor.orpheodroidui.stop.quizz;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;

import jp.go.selrivia.iha.host.Host;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ContentServer;

/** The quiz trail's interactive stops, opened from its quiz list as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class QuizTrailTest {

    private Host host;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.launch();
        go("Allow", "English", "Start", "Quiz trail", "Start the tour");
    }

    private void go(String... taps) throws Exception {
        for (String tap : taps) {
            if (!host.tap(tap)) throw new AssertionError("nothing to tap: " + tap + " in " + host.texts());
            host.settle();
            host.show(tap);
        }
    }

    private void shows(String text) {
        assertTrue(text + " not in " + host.texts(), host.texts().contains(text));
    }

    /** A wrong answer shows the lose texts; the right one its texts, its points and its reward. */
    @Test
    public void textsQuiz() throws Exception {
        go("Pond quiz", "Tuna");
        shows("Wrong answer");
        shows("Tuna and sharks live in the sea, not in a pond.");
        go("back", "Pond quiz", "Carp");
        shows("Right!");
        shows("Carp have lived in the pond since the castle was built.");
        go("Your reward");
        shows("You found the bronze key. It is in your bag.");
        go("back", "back", "Score");
        shows("10 points");                            // the right answer's points, none for the wrong one
        go("Bag");
        shows("Bronze key");
    }

    @Test
    public void imagesQuiz() throws Exception {
        go("Colour quiz");
        host.savePng("target/images.png");
        go(proposition("2"));                          // a wrong one: no lose text, the quiz stays
        shows("The castle gate is red. Tap the red square.");
        go(proposition("1"));
        shows("Right!");
    }

    @Test
    public void codeQuiz() throws Exception {
        go("1", "4", "OK", "P", "A", "R", "Check");    // by its number on the keyboard tab
        shows("The carp of the pond have a Japanese name of three letters. Type it.");
        go("K", "O", "I", "Check");
        shows("Koi are coloured carp.");
    }

    @Test
    public void qcm() throws Exception {
        go("1", "6", "OK", "The garden", "A flower");   // the list shows five stops: the keyboard opens the rest
        shows("You love the quiet of the garden.");
    }

    @Test
    public void survey() throws Exception {
        go("1", "7", "OK", "stop_survey_btn_send");
        shows("Did you enjoy the quizzes?");
        host.tap("Very much");                         // a radio button: checked, no click listener
        go("stop_survey_btn_send");
        shows("Thank you for your answer.");
    }

    @Test
    public void glossary() throws Exception {
        go("1", "8", "OK", "Koi");
        shows("Coloured carp bred in Japanese gardens.");
    }

    /** Red goes onto pink (target 1, first cell), blue onto sky (target 2); green matches none. */
    @Test
    public void matchingGame() throws Exception {
        go("Matching game");
        go("drag=answersRecyclerView#" + answer(RED) + ">optionsRecyclerView#1");
        shows("Wrong match");
        shows("That colour belongs to another shade.");
        go("back", "Matching game");
        go("drag=answersRecyclerView#" + answer(RED) + ">optionsRecyclerView#0");
        go("drag=answersRecyclerView#" + answer(BLUE) + ">optionsRecyclerView#1");
        shows("Well done!");
        shows("Every colour found its shade.");
    }

    /** Pieces lie shuffled in the strip; piece k (its tag) belongs in column k / 2, row k % 2. */
    @Test
    public void puzzle() throws Exception {
        go("Puzzle");
        go("drag=stop_quizz_puzzle_drag_layout#" + piece(0) + ">stop_quizz_puzzle_drop_layout#0#1");
        shows("Put the four tiles back in place.");
        for (int k = 0; k < 4; k++) go("drag=stop_quizz_puzzle_drag_layout#" + piece(k) + ">stop_quizz_puzzle_drop_layout#" + k / 2 + "#" + k % 2);
        shows("Well done!");
        shows("The tiles show the four colours of the castle banners.");
    }

    private static final int RED = 0xffdc2828, BLUE = 0xff2850dc;

    private int answer(int colour) {
        ViewGroup list = host.top().findViewById(R.id.answersRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image);
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            if (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour) return i;
        }
        throw new AssertionError("no answer of colour " + Integer.toHexString(colour));
    }

    /** The image view that shows proposition k (the propositions are shuffled). */
    private String proposition(String k) {
        for (int i = 1; i <= 4; i++) {
            String id = "stop_quizz_images_image" + i;
            if (k.equals(host.top().findViewById(host.top().getResources().getIdentifier(id, "id", host.top().getPackageName())).getTag())) return id;
        }
        throw new AssertionError("no proposition " + k);
    }

    private int piece(int position) {
        ViewGroup strip = host.top().findViewById(R.id.stop_quizz_puzzle_drag_layout);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (Integer.valueOf(position).equals(strip.getChildAt(i).getTag())) return i;
        throw new AssertionError("no piece " + position);
    }
}
