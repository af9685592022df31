package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * A target of the game as shown in the options grid, with the answer the user placed on it.
 */
class ImageOption(val image: Bitmap, val answerIndex: Int, var userAnswer: ImageAnswer?, var isRight: Boolean)
