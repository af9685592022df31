package com.aldenor.orpheodroidui.stop.quizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer;

import java.util.List;

import jp.go.selrivia.iha.host.Host;
import jp.go.selrivia.iha.host.Servers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The quiz trail's interactive stops, opened from its quiz list as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class QuizTrailTest {

    private Host host;

    @Rule
    public final Servers servers = new Servers();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.launch();
        go("Allow", "English", "Start", "Quiz trail", "Start the tour");
    }

    private void go(String... taps) throws Exception {
        for (String tap : taps) {
            // Fails with the shown texts when a label matches nothing. Each tap settles before the
            // next one.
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
        go(proposition("2"));                          // a wrong one: no lose text, the quiz stays
        shows("The castle gate is red. Tap the red square.");
        go(proposition("1"));
        shows("Right!");
    }

    /** A quiz with two right answers (listed with a double space): the first found is no defeat. */
    @Test
    public void quizWithTwoAnswers() throws Exception {
        // Stop 19, opened by its number in the same way as the stops below.
        go("1", "9", "OK", "The walls");
        shows("Which parts of the castle are built of stone? Tap both.");
        // The second right answer, found after the first, is what wins the quiz.
        go("The moat's banks");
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

    /** A glossaire:// link of a page opens its word's definition over the page. */
    @Test
    public void glossaryLink() throws Exception {
        go("About the castle", "link=glossaire://103");
        shows("Moat");
        shows("A deep ditch filled with water around a castle.");
    }

    /** A colour dropped on another's shade loses the game; each on its own shade wins it. */
    @Test
    public void matching() throws Exception {
        go("Matching game");
        go("drag=" + colour(2) + ">optionsRecyclerView#0");        // the targets keep their order: 1, 2
        shows("Wrong match");
        shows("That colour belongs to another shade.");
        go("back", "Matching game");
        go("drag=" + colour(1) + ">optionsRecyclerView#0", "drag=" + colour(2) + ">optionsRecyclerView#1");
        shows("Well done!");
        shows("Every colour found its shade.");
    }

    /** A tile dropped on another's place goes back to the strip; all four in place win the puzzle. */
    @Test
    public void puzzle() throws Exception {
        go("Puzzle");
        ViewGroup strip = host.top().findViewById(R.id.stop_quizz_puzzle_drag_layout);
        // The tile's tag plus one, modulo 4, names another tile's place: a tile tagged 3 is
        // dropped on place 0.
        go("drag=stop_quizz_puzzle_drag_layout#0>" + slot(((Integer) strip.getChildAt(0).getTag() + 1) % 4));
        // The misplaced tile is back in the strip and still visible.
        assertEquals(View.VISIBLE, strip.getChildAt(0).getVisibility());
        shows("Put the four tiles back in place.");
        for (int i = 0; i < 4; i++)                                // in the strip's order: the placed ones leave it
            go("drag=stop_quizz_puzzle_drag_layout#" + i + ">" + slot((Integer) strip.getChildAt(i).getTag()));
        shows("Well done!");
        shows("The tiles show the four colours of the castle banners.");
    }

    /** The place of tile k: the puzzle's columns hold consecutive tiles, two a column here. */
    private static String slot(int k) {
        // Tile k goes to column k / 2, row k % 2: tile 3 is "#1#1" and tile 2 is "#1#0".
        return "stop_quizz_puzzle_drop_layout#" + k / 2 + "#" + k % 2;
    }

    /** The image of the matching game's colour that matches target k (the colours are shuffled). */
    private String colour(int k) {
        RecyclerView list = host.top().findViewById(R.id.answersRecyclerView);
        List<ImageAnswer> answers = ((AnswersAdapter) list.getAdapter()).getOptions();
        // Returns the matching row's first child. A colour missing from the list fails the test.
        for (int i = 0; i < answers.size(); i++) if (answers.get(i).getOptionIndex() == k) return "answersRecyclerView#" + i + "#0";
        throw new AssertionError("no colour " + k);
    }

    /** The image view that shows proposition k (the propositions are shuffled). */
    private String proposition(String k) {
        for (int i = 1; i <= 4; i++) {
            String id = "stop_quizz_images_image" + i;
            // Each of the four image views holds its proposition's number as a string tag. The ids
            // are looked up by name.
            if (k.equals(host.top().findViewById(host.top().getResources().getIdentifier(id, "id", host.top().getPackageName())).getTag())) return id;
        }
        throw new AssertionError("no proposition " + k);
    }
}
