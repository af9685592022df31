/*
 * Computes translation, alpha and elevation for each page from its swipe position and a transition
 * type string. Setting the offset to minus the normal slide keeps pages stacked in place while
 * they cross-fade. Any other type, including standard and null, leaves pages untouched.
 */
package com.aldenor.orpheodroidui.stop.audio

import android.view.View

class PageTransformerController(private val type: String?) {

    companion object {
        const val THEME_PROP = "theme_gallery_transition"

        const val TYPE_STANDARD = "standard"
        const val TYPE_FADE_IN = "fade_in"
        const val TYPE_SLIDER_FADE = "slider_fade"
        const val TYPE_FADE_BLACK = "fade_black"
    }

    fun transformPage(page: View, position: Float) {
        when (type) {
            "fade_in", "slider_fade" -> {
                page.translationX = page.width * -position
                page.alpha = when {
                    position <= -1.0f || position >= 1.0f -> 0f
                    position == 0f -> 1f
                    else -> 1f - Math.abs(position)
                }
                // The more opaque page gets the higher z, so it draws on top.
                page.z = 100 * page.alpha
            }
            "fade_black" -> {
                page.translationX = page.width * -position
                page.alpha = when {
                    position <= -0.5f || position >= 0.5f -> 0f
                    position == 0f -> 1f
                    else -> 1f - 2 * Math.abs(position)
                }
                page.z = 100 * page.alpha
            }
        }
    }

}
