package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's default font, or its bold variant when the inflated text is bold.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        applyDefaultFont();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultFont();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultFont();
    }

    private void applyDefaultFont() {
        // In the layout editor the inherited typeface stays.
        if (isInEditMode()) {
            return;
        }
        // Read after the super constructor, so a bold textStyle from the XML attributes is already
        // applied.
        boolean bold = getTypeface() != null && getTypeface().isBold();
        Typeface font = bold ? FontUtils.getBoldTypeface(getContext()) : FontUtils.getTypeface(getContext());
        // Without the font file the inherited typeface stays.
        if (font != null) {
            // The font's own style is passed, so no style is faked on top of the chosen file.
            setTypeface(font, font.getStyle());
        }
    }
}
