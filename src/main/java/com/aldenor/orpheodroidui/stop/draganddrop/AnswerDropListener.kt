/*
 * Turns a view into the drop target for one answer slot. Its drag listener logs each phase and, on
 * drop, hands the dragged answer index to the AnswerConsumer. It then marks the drag's
 * DragLocalState as dropped, which is how the drag source tells a finished drop from a cancel.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.util.Log
import android.view.DragEvent.ACTION_DRAG_ENDED
import android.view.DragEvent.ACTION_DRAG_ENTERED
import android.view.DragEvent.ACTION_DRAG_EXITED
import android.view.DragEvent.ACTION_DRAG_STARTED
import android.view.DragEvent.ACTION_DROP
import android.view.View
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState

private const val TAG = "AnswerDropListener"

class AnswerDropListener(
        view: View,
        val position: Int,
        val answerConsumer: AnswerConsumer
) {

    init {
        view.setOnDragListener { _, event ->
            when (event.action) {
                ACTION_DRAG_STARTED -> Log.d(TAG, "ACTION_DRAG_STARTED $position")
                ACTION_DRAG_ENTERED -> Log.d(TAG, "ACTION_DRAG_ENTERED $position")
                ACTION_DRAG_EXITED -> Log.d(TAG, "ACTION_DRAG_EXITED $position")
                ACTION_DROP -> Log.d(TAG, "ACTION_DROP $position")
                ACTION_DRAG_ENDED -> Log.d(TAG, "ACTION_DRAG_ENDED $position")
            }
            // For every other event, including ACTION_DRAG_STARTED, the result is isFree(). A slot
            // that is already taken returns false at the start, so it receives no further events
            // for that drag and never gets the drop.
            if (event.action == ACTION_DROP) {
                // Every drag reaching this view is expected to carry a DragLocalState as its local
                // state.
                answerConsumer.consumeAnswer((event.localState as DragLocalState).answerIndex)
                (event.localState as DragLocalState).isDropped = true
                true
            } else {
                answerConsumer.isFree()
            }
        }
    }
}
