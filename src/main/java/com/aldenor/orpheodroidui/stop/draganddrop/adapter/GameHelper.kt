/*
 * Turns the game's view-model state into plain index-based records and back again. The restoring
 * functions build no new objects. They mutate the ImageOption and ImageAnswer instances passed in,
 * matching them by answerIndex and optionIndex.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

class GameHelper {

    companion object {

        fun getOptionsState(optionsList: List<ImageOption>): ArrayList<OptionRaw> {
            return optionsList
                    .map {
                        OptionRaw(
                                answerIndex = it.answerIndex,
                                userAnswerIndex = if (it.userAnswer != null) {
                                    it.userAnswer!!.optionIndex
                                } else null,
                                isRight = it.isRight)
                    }
                    .let { ArrayList(it) }
        }

        fun convertOptionState(rawOptionList: List<OptionRaw>,
                                 imageOptionList: List<ImageOption>,
                                 answerList: List<ImageAnswer>): List<ImageOption> {
           return rawOptionList
                    .map { option ->
                        imageOptionList
                                .first { it.answerIndex == option.answerIndex }
                                .apply {
                                    isRight = option.isRight
                                    // Null when the raw userAnswerIndex is null or matches no
                                    // answer.
                                    userAnswer = answerList.find { it.optionIndex == option.userAnswerIndex }
                                }
                    }
        }

        fun getDetachedAnswers(answerList: List<ImageAnswer>): ArrayList<Int> {
            return answerList
                    .filter { it.detached }
                    .map { it.optionIndex }
                    .let { ArrayList(it) }
        }

        fun convertDetachedAnswers(rawDetached: List<Int>, answerList: List<ImageAnswer>): List<ImageAnswer> {
            answerList
                    .forEach {
                        // Every flag is overwritten, so answers absent from rawDetached become
                        // attached, and the same list is returned.
                        it.detached = rawDetached.contains(it.optionIndex)
                    }

            return answerList
        }
    }
}
