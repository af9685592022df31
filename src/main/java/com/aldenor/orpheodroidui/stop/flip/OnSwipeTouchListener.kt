/*
 * Feeds a view's touch events to a gesture detector and turns a qualifying fling into one of two
 * overridable callbacks, left or right. A fling counts only when it moves more horizontally than
 * vertically and passes both a distance threshold and a speed threshold; the sign of the
 * horizontal move picks the direction.
 */
package com.aldenor.orpheodroidui.stop.flip

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Reports horizontal flings on a view as swipes to the left or to the right.
 */
open class OnSwipeTouchListener(context: Context?) : View.OnTouchListener {

    private val gestureDetector = GestureDetector(context, GestureListener())

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        // the gesture is followed only when its first touch is consumed
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When the start event is null, no distance can be measured, so no swipe is reported.
            val start = e1 ?: return false
            val diffX = e2.x - start.x
            val diffY = e2.y - start.y
            // Worked example: a move of 150px right and 40px down at 500px/s passes all three
            // checks; a move of 80px right fails the distance threshold, and 150px right with
            // 200px down is treated as vertical.
            if (abs(diffX) <= abs(diffY) || abs(diffX) < SWIPE_THRESHOLD || abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) {
                return false
            }
            // A positive diffX means the finger moved right.
            if (diffX > 0) onSwipeRight() else onSwipeLeft()
            return true
        }
    }

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
