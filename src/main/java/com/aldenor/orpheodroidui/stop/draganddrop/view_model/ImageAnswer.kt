package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * An answer of the game as shown in the answers list; detached while it is dragged or placed.
 */
class ImageAnswer(val image: Bitmap, val imageResult: Bitmap, val optionIndex: Int, var detached: Boolean)
