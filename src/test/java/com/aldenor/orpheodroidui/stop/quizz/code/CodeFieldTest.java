package com.aldenor.orpheodroidui.stop.quizz.code;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidui.R;

/** The code quiz's answer field: what it hands the check against the stop's answer. */
@RunWith(RobolectricTestRunner.class)
public class CodeFieldTest {

    /**
     * The pattern "ko-i" gives three typed slots around a fixed dash, so only the dash shows
     * before any letter is typed.
     */
    @Test
    public void fixedCharactersStayTypedOnesAreUpperCasedErasedFromTheEndAndCleared() {
        CodeField field = new CodeField(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        field.setPattern("ko-i");
        assertEquals("-", field.getText());          // only the fixed character before typing

        field.appendCharacter('k');
        field.appendCharacter('o');
        field.appendCharacter('x');
        assertEquals("KO-X", field.getText());
        field.appendCharacter('y');                  // every slot is full: ignored
        assertEquals("KO-X", field.getText());

        // Back erases only the last typed letter, so the next one typed refills the final slot and
        // the dash stays.
        field.findViewById(R.id.code_field_back).performClick();
        field.appendCharacter('i');
        assertEquals("KO-I", field.getText());

        field.clear();
        assertEquals("-", field.getText());
    }
}
