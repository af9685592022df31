/*
 * Text view that can hold a FontSize preset and, while BrateriaApplication.isDebugFontEnabled is
 * on and debug is not disabled, replaces its text with the preset name and its size in dp.
 * setTextSize(FontSize) applies the preset in pixels, and any other size set afterwards drops the
 * preset. Every size change refreshes the debug text by calling setText, which swaps in the debug
 * string.
 */
package com.aldenor.orpheodroidui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.FontTextView;

public class BrateriaTextView extends FontTextView {

    private boolean disableDebug;
    private FontSize fontSize;

    public BrateriaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrateriaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrateriaTextView(Context context) {
        super(context);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        // Compared in pixels: the preset survives only when the new size equals its getSize value,
        // as when setTextSize(FontSize) itself calls this.
        if (fontSize != null && fontSize.getSize() != getTextSize()) {
            // override fontSize if textSize was set by the application
            fontSize = null;
        }
        updateDebugText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        if (fontSize != null && fontSize.getSize() != getTextSize()) {
            // override fontSize if textSize was set by the application
            fontSize = null;
        }
        updateDebugText();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (BrateriaApplication.isDebugFontEnabled && !disableDebug) {
            super.setText(getDebugText(), type);
        } else {
            super.setText(text, type);
        }
    }

    public void setTextSize(FontSize fontSize) {
        this.fontSize = fontSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.getSize());
    }

    public void setDisableDebug(boolean disableDebug) {
        this.disableDebug = disableDebug;
        // The empty text only makes setText re-evaluate the debug display; the previous text is
        // lost.
        setText("");
    }

    private String getDebugText() {
        return fontSize + ": " + ImageFactory.convertPixelToDp(getContext(), getTextSize());
    }

    private void updateDebugText() {
        if (BrateriaApplication.isDebugFontEnabled && !disableDebug) {
            setText("");
        }
    }

}
