/*
 * Binds a list of ImageOption to grid cells, each showing the option picture and, once an answer
 * has been dropped on it, that answer's image. fill builds the options and answers from a
 * GameAsset and can restore saved state through GameHelper. For each cell, onBindViewHolder wires
 * a drop consumer that finds the dropped answer by optionIndex, stores it in option.userAnswer and
 * hands it to listener. The isRight flag, set by setAnswerResult, picks the right or wrong border
 * colour. Changes to the data or item size end in notifyDataSetChanged, so every visible cell is
 * rebound.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.BorderedImage
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * An adapter for options recycler view.
 */
open class OptionsAdapter constructor() : RecyclerView.Adapter<OptionsAdapter.ViewHolder>()
{

    /**
     * One entry per cell; getItemCount is its size, and options are matched to answers by
     * comparing answerIndex with optionIndex.
     */
    var options = listOf<ImageOption>()

    /**
     * Searched with first by optionIndex, which throws NoSuchElementException when no answer
     * carries the dropped index.
     */
    var answers = listOf<ImageAnswer>()

    /**
     * Re-read from a boolean resource each time a view holder is created, then passed to
     * SourceDrag when a placed answer is bound.
     */
    protected var dragVertically =  false

    /**
     * Defaults until setColors replaces them; a new colour shows only on the next bind, since
     * setColors does not notify.
     */
    private var colorRightAnswer : Int = Color.GREEN
    private var colorWrongAnswer : Int = Color.RED


    /**
     * Listener that provide method to indicate a right answer or not.
     */
    var listener: AnswerGameListener? = null


    /**
     * Null keeps the height from the inflated layout; any assignment rebinds all cells.
     */
    var itemHeight :Int? = null
    set(value) {
        field = value
        notifyDataSetChanged()
    }

    var itemWidth :Int? = null
    set(value) {
        field = value
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int = options.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionsAdapter.ViewHolder
    {
        dragVertically = parent.resources.getBoolean(R.bool.answerRecycleViewHorizontal)
        val v = LayoutInflater.from(parent.context).inflate(R.layout.stop_draganddrop_option_cell, parent, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val option = options[position]


        // requestLayout is needed so the changed layoutParams are measured again.
        if (itemHeight != null)
        {
            holder.itemView.layoutParams.height = itemHeight!!.toInt()
            holder.itemView.requestLayout()
        }

        if (itemWidth != null)
        {
            holder.itemView.layoutParams.width = itemWidth!!.toInt()
            holder.itemView.requestLayout()
        }

        holder.image.setImageBitmap(option.image)


        // Built anew on each bind, so it captures the option and holder for this position only.
        val consumer = object : AnswerConsumer
        {
            override fun isRightAnswer(answerIndex: Int): Boolean
            {
                // The answer is stored on the option before the listener is asked, so the cell
                // stops being free even when the check returns false; with no listener the result
                // is false.
                answers.first { it.optionIndex == answerIndex }.let {

                    option.userAnswer = it
                    return listener?.checkAnswer(option, it) ?: false
                }
            }

            override fun isFree(): Boolean = (option.userAnswer == null)

            override fun consumeAnswer(index: Int)
            {
                answers.first { it.optionIndex == index }.let {

                    option.userAnswer = it
                    listener?.processAnswer(option, holder.userAnswerImageView)
                    // Drops this cell's drop listener; the rebind triggered next creates a fresh
                    // one.
                    holder.listener = null

                    notifyDataSetChanged()
                }
            }

        }
        holder.listener = AnswerDropListener(holder.itemView, position, consumer)



        // Three cases: a right answer replaces the option picture with the answer's result image
        // bordered in the right colour and hides the answer view; a wrong answer shows the answer
        // image and borders the option in the wrong colour; no answer falls to the else branch.
        if (option.userAnswer != null)
        {
            holder.userAnswerImageView.visibility = View.VISIBLE

            if (option.isRight)
            {
                holder.image.setImageBitmap(
                    BorderedImage.withBorder(option.userAnswer!!.imageResult, colorRightAnswer, holder.itemView.context.resources)
                )
                holder.userAnswerImageView.setImageBitmap(null)
                holder.userAnswerImageView.visibility = View.GONE
                holder.userAnswerImageView.setOnTouchListener(null)
            }
            else
            {

                holder.userAnswerImageView.setImageBitmap(option.userAnswer!!.image)
                holder.image.setImageBitmap(BorderedImage.withBorder(option.image, colorWrongAnswer, holder.itemView.context.resources))
            }


            // Lets the placed answer be dragged back out of the option.
            SourceDrag(
                holder.userAnswerImageView, "OptionsAdapter($position)", option.userAnswer!!,
                object : AnswerDetachListener
                {
                    override fun onAnswerDropEffectEnd()
                    {
                        // Frees the option when the dragged answer's drop effect ends, so the
                        // rebind shows the empty state.
                        option.userAnswer = null
                        notifyDataSetChanged()
                    }
                },
                SimpleStartDragBehavior(),
                dragVertically

            )

        }
        else
        {
            // Clearing the answer view matters because holders are recycled and may still show
            // another cell's answer; border colour 0 is fully transparent as an ARGB int.
            holder.userAnswerImageView.setImageBitmap(null)
            holder.userAnswerImageView.visibility = View.GONE
            holder.image.setImageBitmap(BorderedImage.withBorder(option.image, 0, holder.itemView.context.resources))

        }

    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        var image: ImageView = itemView.findViewById(R.id.image)

        var userAnswerImageView: ImageView = itemView.findViewById(R.id.userAnswerImageView)

        /**
         * Set on every bind and set to null by consumeAnswer.
         */
        var listener: AnswerDropListener? = null
    }


    //----------------------------------------------------------------------------------------------
    //
    //
    //      Public Methods
    //
    //
    //
    //----------------------------------------------------------------------------------------------

    fun setAnswerResult(right: Boolean, optionIndex: Int)
    {
        // The optionIndex argument is compared with each option's answerIndex; first throws if
        // none matches.
        options.first { it.answerIndex == optionIndex }.isRight = right
        notifyDataSetChanged()
    }


    /**
     * Entries missing any image are skipped, so the resulting lists can be shorter than the
     * asset's; new answers get false and new options get no userAnswer and isRight false.
     */
    fun fill(gameAsset: GameAsset, optionsRaw: List<OptionRaw>, answersRaw: List<Int>)
    {
        val optionsVM = mutableListOf<ImageOption>()
        val answersVM = mutableListOf<ImageAnswer>()

        gameAsset.answer.forEach { oAnswer ->
            val pictAnswer = oAnswer.image ?: return@forEach
            val pictAnswerResult = oAnswer.imageResult ?: return@forEach

            answersVM.add(
                ImageAnswer(
                    pictAnswer,
                    pictAnswerResult,
                    oAnswer.optionIndex,
                    false
                )
            )
        }

        gameAsset.option.forEach { oOption ->
            val pictOption = oOption.image ?: return@forEach

            optionsVM.add(
                ImageOption(
                    pictOption, oOption.answerIndex, null, false
                )
            )
        }
        options = optionsVM
        answers = answersVM


        // Answers are converted first because the option conversion below receives the converted
        // answers list.
        if (answersRaw.isNotEmpty())
            answers = GameHelper.convertDetachedAnswers(answersRaw, answersVM)


        if (optionsRaw.isNotEmpty())
            options = GameHelper.convertOptionState(optionsRaw, optionsVM, answers)


        notifyDataSetChanged()
    }


    /**
     * Remove the answer from the option.
     */
    fun revertAnswer(option: ImageOption)
    {
        // Matched by answerIndex, so the argument need not be the same instance held in options;
        // both fields are reset so the next bind draws the empty, unbordered cell.
        options.first { it.answerIndex == option.answerIndex }.userAnswer = null
        options.first { it.answerIndex == option.answerIndex }.isRight = false
        notifyDataSetChanged()
    }


    fun setColors(colorRightAnswer: Int, colorWrongAnswer: Int)
    {
        this.colorRightAnswer = colorRightAnswer
        this.colorWrongAnswer = colorWrongAnswer
    }


}
