package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Game rules the options adapter asks for when an answer is dropped on an option.
 */
interface AnswerGameListener {
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean

    /**
     * @param imageView the option's view showing the dropped answer
     */
    fun processAnswer(option: ImageOption, imageView: ImageView)
}
