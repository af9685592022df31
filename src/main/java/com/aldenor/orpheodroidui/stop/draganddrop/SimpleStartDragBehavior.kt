/*
 * Starts the drag at once on touch-down and consumes only that event, reporting every other action
 * as unhandled.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

class SimpleStartDragBehavior : StartDragBehaviour {
    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            dragListener()
            return true
        } else {
            return false
        }
    }
}
