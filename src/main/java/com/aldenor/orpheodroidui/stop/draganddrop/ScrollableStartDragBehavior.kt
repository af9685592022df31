/*
 * Starts a drag only after a press has been held for half a second, leaving shorter touches free
 * for scrolling. Each touch event pushes DOWN or UP into a subject. A debounced subscription then
 * runs the latest drag listener on the main thread once DOWN has been the last state for 500 ms.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

class ScrollableStartDragBehavior(
        val context: Context
) : StartDragBehaviour {

    private val motionStateSubject: Subject<MotionState> = BehaviorSubject.create()
    /**
     * This is replaced on every onMotion call, so the timer calls the listener passed with the
     * most recent event.
     */
    private var dragListener: () -> Unit = {}

    init {
        // A press still held after 500 ms starts the drag
        motionStateSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .filter { it == MotionState.DOWN }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    motionStateSubject.onNext(MotionState.UP)
                    dragListener()
                }
    }

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        Log.d("MOTION", motionEvent.action.toString())
        this.dragListener = dragListener
        // Other actions, such as moves, return false and leave the state unchanged.
        return when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("MOTION", "DOWN")
                motionStateSubject.onNext(MotionState.DOWN)
                true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                Log.d("MOTION", "UP")
                motionStateSubject.onNext(MotionState.UP)
                true
            }
            else -> false
        }
    }

    enum class MotionState {
        DOWN, UP
    }

}
