/*
 * Button that replaces its typeface at construction with the app-wide font from FontUtils,
 * choosing the bold variant when the inflated typeface is bold. It remembers a FontSize only while
 * the text size still matches it. All three constructors run the same font choice, which is
 * skipped in the layout editor preview.
 */
package com.aldenor.orpheodroidui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton
import com.aldenor.orpheodroidutils.ui.FontUtils

open class BrateriaButton : AppCompatButton {

    /**
     * Set only through setTextSize(FontSize); the overrides clear it once the applied size differs
     * from its size.
     */
    private var fontSize: FontSize? = null

    constructor(context: Context) : super(context) {
        if (!this.isInEditMode) {
            // Only a style of exactly BOLD matches, so a bold-italic typeface gets the regular
            // default font.
            if (typeface?.style == Typeface.BOLD) {
                setDefaultBoldFont()
            } else {
                setDefaultFont()
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!this.isInEditMode) {
            if (typeface?.style == Typeface.BOLD) {
                setDefaultBoldFont()
            } else {
                setDefaultFont()
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (!this.isInEditMode) {
            if (typeface?.style == Typeface.BOLD) {
                setDefaultBoldFont()
            } else {
                setDefaultFont()
            }
        }
    }

    override fun setTextSize(size: Float) {
        super.setTextSize(size)
        if (fontSize?.size != textSize.toFloat()) {
            fontSize = null
        }
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (fontSize?.size != textSize.toFloat()) {
            fontSize = null
        }
    }

    fun setTextSize(fontSize: FontSize) {
        this.fontSize = fontSize
        // Passing pixels makes textSize equal fontSize.size, so the overridden setTextSize keeps
        // the field instead of clearing it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.size)
    }

    private fun setDefaultBoldFont() {
        val defaultFont = FontUtils.getBoldTypeface(context)
        // When FontUtils returns no font, the typeface from the layout or theme stays.
        if (defaultFont != null) {
            setTypeface(defaultFont, defaultFont.style)
        }
    }

    private fun setDefaultFont() {
        val defaultFont = FontUtils.getTypeface(context)
        if (defaultFont != null) {
            setTypeface(defaultFont, defaultFont.style)
        }
    }

    private fun fontFromAsset(fontPath: String): Typeface? {
        return try {
            Typeface.createFromAsset(context.assets, fontPath)
        } catch (e: Exception) {
            null
        }
    }
}
