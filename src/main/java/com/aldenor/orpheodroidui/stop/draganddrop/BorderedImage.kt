/*
 * Returns a copy of a bitmap framed by a solid-colour border 12 dp thick on each side. It fills a
 * larger canvas with the colour and then draws the original at the border offset.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue

class BorderedImage {
    companion object {
        fun withBorder(bmp: Bitmap, borderColor: Int, resources: Resources): Bitmap {
            // A bitmap with no config is returned as it is, with no border added.
            val config = bmp.config ?: return bmp

            val borderThickness = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    resources.displayMetrics
            )

            val bmpWithBorder = Bitmap.createBitmap((bmp.width + 2 * borderThickness).toInt(), (bmp.height + 2 * borderThickness).toInt(), config)
            val canvas = Canvas(bmpWithBorder)
            canvas.drawColor(borderColor)
            canvas.drawBitmap(bmp, borderThickness, borderThickness, null)

            return bmpWithBorder
        }
    }
}
