package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

/**
 * An image to drag, with the image shown once it is placed on its target. A negative optionIndex
 * marks an image that matches no target.
 */
data class AnswerImage(val image: Bitmap?, val imageResult: Bitmap?, val optionIndex: Int)
