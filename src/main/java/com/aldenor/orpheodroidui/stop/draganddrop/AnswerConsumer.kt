package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * Drop target of the matching game: receives the index of the answer dropped on it.
 */
interface AnswerConsumer {
    fun isRightAnswer(answerIndex: Int): Boolean

    /**
     * @return true while the target can still take an answer
     */
    fun isFree(): Boolean

    fun consumeAnswer(index: Int)
}
