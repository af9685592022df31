/*
 * A numeric keypad inflated from a layout. Its ten key views are found by id, and each gets a
 * click handler that passes its digit as a string to the current listener. The listener is read at
 * click time, so it can be set or replaced after construction, and clicks are ignored while none
 * is set. The two colour setters style all keys at once.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aldenor.orpheodroidui.R;

/**
 * Numeric keypad: the keys 0 to 9 of view_keyboard, each click handed to the listener as its
 * digit.
 */
public class KeyboardView extends FrameLayout {

    /**
     * The index in this array is the key's digit, so the ids must stay in order from 0 to 9.
     */
    private static final int[] KEY_IDS = {
            R.id.keyboard_layout_keycode_0, R.id.keyboard_layout_keycode_1,
            R.id.keyboard_layout_keycode_2, R.id.keyboard_layout_keycode_3,
            R.id.keyboard_layout_keycode_4, R.id.keyboard_layout_keycode_5,
            R.id.keyboard_layout_keycode_6, R.id.keyboard_layout_keycode_7,
            R.id.keyboard_layout_keycode_8, R.id.keyboard_layout_keycode_9
    };

    /**
     * Receives the digit of the clicked key.
     */
    public interface OnKeyClickedListener {
        void onKeyClicked(String key);
    }

    /**
     * Uses the same indices as KEY_IDS and is filled in the constructor.
     */
    private final TextView[] keys = new TextView[KEY_IDS.length];

    @Nullable
    private OnKeyClickedListener onKeyClickedListener;

    public KeyboardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this view, so findViewById below searches it; every id must
        // exist in view_keyboard, or setting that key's click listener throws a
        // NullPointerException.
        LayoutInflater.from(context).inflate(R.layout.view_keyboard, this, true);

        for (int digit = 0; digit < KEY_IDS.length; digit++) {
            // The string is built once per key and captured by the lambda; for example, the key at
            // index 7 always sends "7".
            final String key = String.valueOf(digit);
            keys[digit] = findViewById(KEY_IDS[digit]);
            keys[digit].setOnClickListener(v -> {
                // The null check runs on every click, since the listener may be unset or cleared
                // at any time.
                if (onKeyClickedListener != null) {
                    onKeyClickedListener.onKeyClicked(key);
                }
            });
        }
    }

    public void setOnKeyClickedListener(@Nullable OnKeyClickedListener onKeyClickedListener) {
        this.onKeyClickedListener = onKeyClickedListener;
    }

    public void setKeyTextColor(int color) {
        for (TextView key : keys) {
            key.setTextColor(color);
        }
    }

    /**
     * Fills each key with the background color inside a stroke of the stroke color.
     */
    public void setKeyBackgroundColor(int backgroundColor, int strokeColor) {
        // The stroke width is read from resources once and shared by all keys.
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.keyboard_key_stroke_width);
        for (TextView key : keys) {
            // Each key gets its own drawable, because a drawable instance is meant to be set on
            // one view at a time.
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setStroke(strokeWidth, strokeColor);
            key.setBackground(background);
        }
    }
}
