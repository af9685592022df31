/*
 * Shows the game's answer bitmaps as RecyclerView cells and turns each cell's image into a drag
 * source. Each answer has a detached flag. Dragging an answer out sets the flag and blanks its
 * cell. A canceled drag, answerReturned or returnAnswer clears the flag, and every change rebinds
 * all cells. The list stays empty until fill builds options from a GameAsset.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.ScrollableStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

class AnswersAdapter : RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

    /**
     * Holds only answers that have both bitmaps, so a position need not equal an answer's
     * optionIndex and lookups go by optionIndex.
     */
    var options: List<ImageAnswer> = listOf()

    var dragVertically: Boolean = false

    /**
     * Setting either size rebinds every cell so onBindViewHolder applies it, while null keeps the
     * inflated size.
     */
    var itemHeight: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var itemWidth: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<ImageView>(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Read at each holder creation, so it is already set when that holder's first bind passes
        // it to SourceDrag.
        dragVertically = parent.resources.getBoolean(R.bool.answerRecycleViewHorizontal)

        // create a new view
        val rootView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.stop_draganddrop_answer_cell, parent, false)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d("BIND-VIEW", "position " + position + " holder id " + holder.itemView.hashCode())
        val answer = options[position]

        // Always re-apply the configured item size to the (possibly recycled) view.
        itemHeight?.let {
            // The params are changed in place, so requestLayout is needed for a recycled view to
            // take the new size.
            holder.itemView.layoutParams.height = it
            holder.itemView.requestLayout()
        }
        itemWidth?.let {
            holder.itemView.layoutParams.width = it
            holder.itemView.requestLayout()
        }

        // Cells already tagged "SourceDrag" get no new drag source; otherwise the listener
        // captures the answer bound at this position.
        if (holder.itemView.tag != "SourceDrag") {
            SourceDrag(holder.image, "AnswerAdapter($position)", answer, object : AnswerDetachListener {
                override fun getShadowView(view: View): View {
                    return view.findViewById(R.id.image);
                }

                override fun answerDetached() {
                    answer.detached = true
                    notifyDataSetChanged()
                }

                override fun dragCanceled() {
                    answer.detached = false
                    notifyDataSetChanged()
                }
            }, ScrollableStartDragBehavior(holder.itemView.context), dragVertically);
        }

        // A detached answer leaves its cell blank until it is returned or its drag is canceled.
        if (answer.detached) {
            holder.image.setImageBitmap(null)
        } else {
            holder.image.setImageBitmap(answer.image)
        }
    }

    override fun getItemCount() = options.size

    fun fill(gameAsset: GameAsset, answersRaw: List<Int>) {
        // map the responses
        options = gameAsset.answer
                .mapNotNull {
                    val answerBitmap = it.image;
                    val resultBitmap = it.imageResult;
                    // For example, answers 0, 1 and 2, with 1 lacking imageResult, give options
                    // for 0 and 2 only.
                    if (answerBitmap != null && resultBitmap != null) {
                        ImageAnswer(answerBitmap, resultBitmap, it.optionIndex, false)
                    } else {
                        null
                    }
                }

        // The raw values are optionIndex values, so [2] marks option 2 detached and every other
        // option attached.
        if (answersRaw.isNotEmpty()) {
            options = GameHelper.convertDetachedAnswers(answersRaw, options)
        }

        notifyDataSetChanged()
    }

    fun answerReturned(index: Int) {
        // An index that matches no answer changes nothing, yet all cells still rebind.
        val answer = options.find { it.optionIndex == index }

        answer?.detached = false

        notifyDataSetChanged()
    }

    fun returnAnswer(answer: ImageAnswer) {
        val correctAnswer = options.find { answer.optionIndex == it.optionIndex }

        correctAnswer?.detached = false

        notifyDataSetChanged()
    }
}
