package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.View

/**
 * Callbacks of a [SourceDrag]; each has a default so a source overrides only those it needs.
 */
interface AnswerDetachListener {
    /**
     * @return the view whose image is the drag shadow
     */
    fun getShadowView(view: View): View = view

    /**
     * The answer left its place at the start of a drag.
     */
    fun answerDetached() {}

    /**
     * The drag ended outside any drop target.
     */
    fun dragCanceled() {}

    fun onAnswerDropEffectEnd() {}
}
