/*
 * Shows a fixed-length answer as a row of one-character cells and fills it from outside calls, not
 * from the soft keyboard. setPattern must run first: it builds one cell per pattern character.
 * Characters in SPECIAL_CHARS become fixed, borderless cells, and all other characters become
 * slots. Only the slots are touched by appendCharacter, the erase button, clear and state restore.
 * getText reads every cell, fixed ones included, so the result can be compared with the whole
 * pattern, and the erase button empties the last filled slot before forwarding the click to an
 * optional listener.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeField extends FrameLayout {
    /**
     * Pattern characters shown as prefilled cells that are never typed; StopQuizzCodeFragment also
     * strips them from the keyboard keys.
     */
    static final List<String> SPECIAL_CHARS = Arrays.asList(" ", "-", "'");

    private final ViewGroup areaContainer;
    private final ViewGroup keysContainer;

    private final Animation shakeAnimation;

    private final ImageView eraseImageView;

    /**
     * Editable cells in left-to-right order; a subset of keysContainer's children, which also
     * holds the fixed cells.
     */
    private final List<EditText> slots = new ArrayList<>();
    private View.OnClickListener onEraseClickListener;

    /**
     * Inflates the layout into this view with attachToRoot true, so the children looked up below
     * exist as soon as inflate returns; the cells themselves are added later by setPattern.
     */
    public CodeField(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_code_field, this, true);

        eraseImageView = findViewById(R.id.code_field_back);
        eraseImageView.setOnClickListener(this::back);

        areaContainer = findViewById(R.id.code_field_area);
        keysContainer = findViewById(R.id.code_field_keys);

        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Only the typed slot text is saved, because the fixed cells are rebuilt from the pattern.
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putString("text", getSlotsText());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Slots are filled by index, so setPattern must already have built them; characters
            // beyond the slot count are dropped and slots past the text's end are left empty.
            setSlotsText(bundle.getString("text"));
            state = bundle.getParcelable("super");
        }
        super.onRestoreInstanceState(state);
    }

    public void setOnEraseClickListener(View.OnClickListener onEraseClickListener) {
        this.onEraseClickListener = onEraseClickListener;
    }

    public synchronized void setPattern(@NonNull String pattern) {
        // Old cells are removed from the container, and the slots list is emptied too.
        keysContainer.removeAllViews();
        slots.clear();

        // Example: pattern "AB-C" gives four cells, where A, B and C become slots and "-" is a
        // fixed cell that shows itself.
        for (int i = 0; i < pattern.length(); i++) {
            String character = Character.toString(pattern.charAt(i));

            EditText editText = new EditText(getContext());
            if (!SPECIAL_CHARS.contains(character)) {
                slots.add(editText);
            } else {
                editText.setText(character);
                editText.setBackground(null);
            }

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textH6));
            // The length filter caps each cell at one character.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
            // With neither focus flag set, a cell can't be focused, so text only arrives through
            // appendCharacter or setSlotsText.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false); // disable software keyboard

            keysContainer.addView(editText, (int) getResources().getDimension(R.dimen.quizz_code_input_char_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public synchronized void setTextColor(@Nullable Integer color) {
        if (color == null) {
            return;
        }

        // Fixed and editable cells get the same color, and the erase icon is tinted to match.
        for (int i = 0; i < keysContainer.getChildCount(); i++) {
            TextView view = (TextView) keysContainer.getChildAt(i);
            view.setTextColor(color);
        }

        ImageViewCompat.setImageTintList(eraseImageView, ColorStateList.valueOf(color));
    }

    public synchronized void clear() {
        // Fixed cells keep their characters; only slots are emptied.
        areaContainer.startAnimation(shakeAnimation);
        for (EditText editText : slots) {
            editText.setText(null);
        }
    }

    public void appendCharacter(char character) {
        // Fills the first empty slot with the uppercased character; when every slot is full, the
        // character is ignored.
        for (EditText editText : this.slots) {
            if (editText.getText().length() == 0) { // Empty
                editText.setText(Character.toString(character).toUpperCase());
                break;
            }
        }
    }

    @NonNull
    public String getText() {
        StringBuilder builder = new StringBuilder();
        // Example: pattern "AB-C" with only A and B typed yields "AB-" (length 3), which keeps the
        // fragment's validate button off until the length reaches 4.
        for (int i = 0; i < keysContainer.getChildCount(); i++) {
            TextView textView = (TextView) keysContainer.getChildAt(i);
            builder.append(textView.getText());
        }
        return builder.toString();
    }

    public void setAreaBackgroundColor(@Nullable Integer color) {
        ColorUtils.setBackgroundColor(areaContainer, color);
    }

    @NonNull
    private String getSlotsText() {
        StringBuilder builder = new StringBuilder();
        // Concatenates slot contents only, so empty slots add nothing.
        for (EditText editText : this.slots) {
            builder.append(editText.getText());
        }
        return builder.toString();
    }

    private void setSlotsText(@Nullable String text) {
        for (int i = 0; i < slots.size(); i++) {
            TextView textView = this.slots.get(i);
            textView.setText(i < text.length() ? Character.toString(text.charAt(i)) : null);
        }
    }

    private synchronized void back(View view) {
        // Scans from the right so the most recently filled slot is cleared; with every slot empty
        // nothing changes, but the listener still runs.
        for (int i = this.slots.size() - 1; i >= 0; i--) {
            EditText editText = this.slots.get(i);
            if (editText.getText().length() > 0) {
                editText.setText(null);
                break;
            }
        }

        if (onEraseClickListener != null) {
            onEraseClickListener.onClick(view);
        }
    }
}
