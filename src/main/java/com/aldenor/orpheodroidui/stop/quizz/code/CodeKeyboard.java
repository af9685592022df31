/*
 * Builds the code quiz keyboard as a vertical stack of horizontal rows, with one inflated key cell
 * per character. setKeys discards the previous keys and lays out the new ones, up to six per row.
 * Each key's click listener reads keyListener when the key is pressed, so the listener can be set
 * before or after the keys are built.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldenor.orpheodroidui.R;

/**
 * Keyboard of the code quiz: one key per given character, in rows, each press handed to the key
 * listener.
 */
public class CodeKeyboard extends LinearLayout {

    private static final int KEYS_PER_ROW = 6;

    /**
     * Receives the character of the pressed key.
     */
    public interface KeyListener {
        void onKeyPressed(char key);
    }

    @Nullable
    private KeyListener keyListener;

    public CodeKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setKeyListener(@Nullable KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Replaces the keys; a null color keeps the key cell's own.
     */
    public void setKeys(@NonNull char[] keys, @Nullable Integer keyBgColor, @Nullable Integer keyTextColor) {
        // Clearing first makes each call replace the keyboard; without it, a second call would
        // append new rows under the old ones.
        removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at every multiple of six: for 14 keys, i = 0, 6 and 12 open rows
            // holding 6, 6 and 2 keys.
            if (i % KEYS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                // The fixed weight sum of six applies to every row, including a short last row.
                row.setWeightSum(KEYS_PER_ROW);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // Copying the character into a final local gives each lambda its own key rather than
            // the loop index.
            final char key = keys[i];
            TextView keyView = (TextView) inflater.inflate(R.layout.stop_quizz_code_answer, row, false);
            keyView.setText(String.valueOf(key));
            ColorUtils.setBackgroundColor(keyView, keyBgColor);
            ColorUtils.setTextColor(keyView, keyTextColor);
            keyView.setOnClickListener(v -> {
                // A null listener silently drops the press.
                if (keyListener != null) {
                    keyListener.onKeyPressed(key);
                }
            });
            // row is never null here, because i = 0 always opens the first row; an empty array
            // adds no rows at all.
            row.addView(keyView);
        }
    }
}
