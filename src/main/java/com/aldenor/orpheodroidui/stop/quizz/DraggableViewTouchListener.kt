/*
 * Turns touches on a view into a drag along one axis: a press records the start point, a move far
 * enough along the chosen axis starts the drag, and release or cancel ends it. The callbacks fire
 * at drag start, on each move while dragging, and at drop.
 */
package com.aldenor.orpheodroidui.stop.quizz

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class DraggableViewTouchListener : View.OnTouchListener {

    companion object {
        private const val MIN_DRAG_DISTANCE = 10
    }

    var onStartDragListener: ((View) -> Unit)? = null
    var onDragListener: ((View, MotionEvent) -> Unit)? = null
    var onDropListener: ((View, MotionEvent) -> Unit)? = null
    var dragVertically = true

    private var isDragging = false
    private val downPosition = PointF(0f, 0f)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition.set(event.rawX, event.rawY)
                isDragging = false
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    onDrop(v, event)
                }
                v.performClick()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) {
                    if (canStartDragging(event)) {
                        onStartDrag(v)
                    }
                    else {
                        // Returning false leaves a short or off-axis move to the view's own touch
                        // handling.
                        return false
                    }
                }
                onDragListener?.invoke(v, event)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel ends the gesture through onDrop even if no drag had started, so
                // onDropListener still fires.
                onDrop(v, event)
                return true
            }
        }

        return false
    }

    private fun canStartDragging(event: MotionEvent): Boolean {
        // Example, vertical: a press at (100,100) and a move to (103,112) give dx 3 and dy 12; dy
        // dominates and reaches 10, so the drag starts, while horizontal mode rejects the same
        // move.
        val dx = abs(downPosition.x - event.rawX)
        val dy = abs(downPosition.y - event.rawY)

        return if (dragVertically) {
            dy >= dx && dy >= MIN_DRAG_DISTANCE
        }
        else {
            dx >= dy && dx >= MIN_DRAG_DISTANCE
        }
    }

    private fun onStartDrag(v: View) {
        // Keeps ancestors, such as a scrolling parent, from intercepting the rest of the gesture
        // until onDrop releases them.
        v.parent?.requestDisallowInterceptTouchEvent(true)
        isDragging = true
        onStartDragListener?.invoke(v)
    }

    private fun onDrop(v: View, event: MotionEvent) {
        v.parent?.requestDisallowInterceptTouchEvent(false)
        isDragging = false
        onDropListener?.invoke(v, event)
    }

}
