/*
 * Makes a view the drag source for one image answer. A DraggableViewTouchListener decides when the
 * drag begins. A scaled copy of the answer's shadow image then becomes the drag shadow, the option
 * index travels with the drag, and the AnswerDetachListener is told the answer left its slot. If
 * the drag ends with no drop target marking it dropped, the listener hears a cancel.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.ClipData
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.DragEvent.ACTION_DRAG_ENDED
import android.view.DragEvent.ACTION_DRAG_ENTERED
import android.view.DragEvent.ACTION_DRAG_EXITED
import android.view.DragEvent.ACTION_DRAG_STARTED
import android.view.DragEvent.ACTION_DROP
import android.view.View
import androidx.core.view.ViewCompat
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.quizz.DraggableViewTouchListener
import kotlin.math.max
import kotlin.math.min

class SourceDrag(
        view: View,
        val name: String,
        private val option: ImageAnswer,
        val listener: AnswerDetachListener,
        private val startDragBehaviour: StartDragBehaviour,
        private var dragVertically: Boolean
) {

    init {
        attachToView(view)
        Log.d("INIT", "SourceDrag $name")
    }

    private fun attachToView(view: View) {
        // This listener is installed only once the drag starts. It returns true for every event,
        // so it keeps receiving events until the drag ends.
        val dragListenerLambda: (View, DragEvent) -> Boolean = { v: View, event: DragEvent ->
            when (event.action) {
                ACTION_DRAG_STARTED -> Log.d("\\/", "ACTION_DRAG_STARTED SourceDrag $name")
                ACTION_DRAG_ENTERED -> Log.d("\\/", "ACTION_DRAG_ENTERED SourceDrag $name")
                ACTION_DRAG_EXITED -> Log.d("\\/", "ACTION_DRAG_EXITED SourceDrag $name")
                ACTION_DROP -> Log.d("\\/", "ACTION_DROP SourceDrag $name")
                ACTION_DRAG_ENDED -> Log.d("\\/", "ACTION_DRAG_ENDED SourceDrag $name")
            }
            val localState = event.localState as DragLocalState
            if (event.action == ACTION_DRAG_ENDED) {
                // Only the end of this view's own drag counts. The listener is then removed, and
                // an isDropped still false, meaning no AnswerDropListener accepted the drop, is
                // reported as a cancel.
                if (localState.view === view) {
                    v.setOnDragListener(null)
                    if (!localState.isDropped)
                        listener.dragCanceled()
                }
            }
            true
        }
        // Touch and drag listeners are attached only for the scrollable behaviour; with any other
        // behaviour this method leaves the view unchanged.
        if (startDragBehaviour is ScrollableStartDragBehavior) {
            val draggableViewTouchListener = DraggableViewTouchListener()
            draggableViewTouchListener.dragVertically = dragVertically
            draggableViewTouchListener.onStartDragListener = {
                it.setOnDragListener(dragListenerLambda)
                val dragShadowView = listener.getShadowView(view)
                val shadowBitmap = ((dragShadowView as ScaledView).drawable as? BitmapDrawable)?.bitmap

                shadowBitmap?.let {
                    var bitmap = it
                        if (it.config != null) {
                            bitmap = it.copy(it.config!!, false)
                        }

                        val ratio = min(
                                bitmap.width,
                                bitmap.height
                        ).toFloat() / max(bitmap.width, bitmap.height)
                        val maxWidthPx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                130f,
                                view.resources.displayMetrics
                        )
                        // The longer side gets 130 dp and the shorter side is scaled by the
                        // short-to-long ratio. For example, a 200x100 bitmap gives a ratio of 0.5,
                        // so the shadow is 130 by 65 dp in pixels. A square bitmap meets neither
                        // strict comparison, so both sides become 1 × 130 dp.
                        val width: Float = if (bitmap.width > bitmap.height) {
                            maxWidthPx
                        } else {
                            ratio * maxWidthPx
                        }
                        val height: Float = if (bitmap.height > bitmap.width) {
                            maxWidthPx
                        } else {
                            ratio * maxWidthPx
                        }
                        val shadowView = View(view.context)
                        // Setting right and bottom on a view that is not attached gives it the
                        // width and height DragShadowBuilder reads, without needing a layout pass.
                        shadowView.right = width.toInt()
                        shadowView.bottom = height.toInt()
                        val resources = shadowView.resources
                        shadowView.background = BitmapDrawable(resources, bitmap)
                        // The option index is carried both in the ClipData text and in
                        // DragLocalState. isDropped starts false and is the flag
                        // AnswerDropListener sets on a drop.
                        ViewCompat.startDragAndDrop(
                                view,
                                ClipData.newPlainText("index", option.optionIndex.toString()),
                                View.DragShadowBuilder(shadowView),
                                DragLocalState(view, false, option.optionIndex),
                                0
                        )
                        // This is called right after the drag starts, before any drop result is
                        // known.
                        listener.answerDetached()
                    }
            }
            view.setOnTouchListener(draggableViewTouchListener)
            view.tag = "SourceDrag"
        }
    }

}
