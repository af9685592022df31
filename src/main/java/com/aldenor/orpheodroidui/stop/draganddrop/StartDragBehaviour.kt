package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Decides from the touch events of a source when its drag starts, then calls the drag listener.
 */
interface StartDragBehaviour {
    fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean
}
