package com.aldenor.orpheodroidui.utils

import android.content.Context
import android.graphics.Color
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidutils.StringFormat

object HTMLUtils {

    /**
     * Embed an HTML string fragment in a full HTML string to apply styling.
     * @param body the HTML fragment to treat
     * @param textSizePx the size of the body text
     * @param marginPx the margin around the content, defaults to the webview padding dimension
     * @param defaultTextColor the text color, use it to overwrite the theme's default HTML text color.
     * @param darkBackground the background color for dark mode
     * @param darkTextColor the text color for dark mode
     */
    @JvmStatic
    @JvmOverloads
    fun embedHTML(context: Context,
                  body: String,
                  textSizePx: Int? = null,
                  marginPx: Int? = null,
                  defaultTextColor: Int? = null,
                  darkBackground: Int = Color.BLACK,
                  darkTextColor: Int = Color.WHITE): String {
        // Margin falls back to the webview padding dimension, then to 0 when resources are
        // unavailable.
        val padding = marginPx ?: context.resources?.getDimensionPixelSize(R.dimen.webviewPadding) ?: 0
        // Without an explicit size the body1 font size is truncated to whole pixels.
        val textSize = textSizePx ?: FontSize.body1.size.toInt()
        // An explicit color wins over the theme color, which itself falls back to black.
        val textColor = defaultTextColor ?: ThemeManager.getInstance()
            .getColor("theme_default_html_txt_color", Color.BLACK)
        return StringFormat.embedHTMLString(body, textSize, padding, context, textColor, darkBackground, darkTextColor)
    }

}
