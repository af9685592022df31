/*
 * Shows a quiz's text answers as equal-height rows or cells. Each one has an optional thumbnail,
 * its answer text parsed from HTML, and a filter view that is tinted when the answer is a restored
 * good answer. The host sets itemHeight once the list has been measured, and every row then
 * rebinds at that height. The answer view's tag carries the answer's index, and taps on that view
 * go to onItemClickListener only while the row is attached to the window.
 */
package com.aldenor.orpheodroidui.stop.quizz.text

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat
import com.aldenor.orpheodroidutils.ImageFactory

/**
 * goodAnswerIndexToRestore holds answer indexes as strings, matched against the text form of
 * TextProposition.index. goodAnswerColor is the tint applied to those rows.
 */
open class QuizzTextPropositionAdapter(
    private val propositions: List<TextProposition>,
    private var thumbnailFormat: ListThumbnailFormat = ListThumbnailFormat.FullWidthFixedHeight,
    private val goodAnswerIndexToRestore: List<String>,
    private val goodAnswerColor: Int
) : RecyclerView.Adapter<QuizzTextPropositionAdapter.PropositionViewHolder>() {

    var onItemClickListener: View.OnClickListener? = null

    /*
    * Item Height
    */
    var itemHeight: Int = 0
        set(value) {
            // Every bound row takes its height from this value, so all rows are rebound to apply a
            // new height at once.
            field = value
            notifyDataSetChanged()
        }

    // Persistence
    val dataPersistence = DataFilesPersistence(null)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropositionViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.stop_quizz_texts_proposition_item, parent, false)

        // These match-parent params are a starting point only, because onBindViewHolder overwrites
        // the height with itemHeight on every bind.
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.MATCH_PARENT
        )
        view.layoutParams = layoutParams

        return PropositionViewHolder(view, thumbnailFormat)
    }

    override fun onBindViewHolder(holder: PropositionViewHolder, position: Int) {
        val proposition = propositions[position]
        // Click receivers get this text view, so the tag is how they learn which answer was
        // tapped. A shuffled order therefore does not lose track of answers.
        holder.txtAnswer.tag = "${proposition.index}"
        holder.txtAnswer.text = HtmlCompat.fromHtml(proposition.answer, HtmlCompat.FROM_HTML_MODE_COMPACT)

        //image
        with(holder) {
            imgThumbnail.visibility = if (proposition.image == null) View.GONE else View.VISIBLE
            // Clearing first stops a recycled holder from briefly showing the previous row's
            // bitmap while the new one loads.
            imgThumbnail.setImageBitmap(null)

            proposition.image?.let { image ->
                AssetPresenter.loadBitmapInto(holder.itemView.context, dataPersistence, image, imgThumbnail)
            }
        }

        holder.itemView.layoutParams.height = itemHeight
        holder.itemView.requestLayout()

        if (thumbnailFormat == ListThumbnailFormat.LeftAlign) {
            val layoutParams = holder.imgThumbnail.layoutParams as? RelativeLayout.LayoutParams
            val margin = layoutParams?.bottomMargin ?: 0
            // The thumbnail is sized as a square inside the row, less its margin on both sides.
            // For example, itemHeight 200 with a bottom margin of 8 gives a width of 184.
            holder.imgThumbnail.layoutParams.width = itemHeight - margin * 2
            holder.imgThumbnail.requestLayout()
        }

        // Set Good Answer
        val goodAnswerColor = if (goodAnswerIndexToRestore.contains("${proposition.index}")) this.goodAnswerColor else Color.TRANSPARENT
        // The color is set on every bind, including transparent, so a recycled holder never keeps
        // another row's good-answer tint.
        holder.viewFilter.setBackgroundColor(goodAnswerColor)

    }

    override fun getItemCount(): Int {
        return propositions.size
    }

    override fun onViewAttachedToWindow(holder: PropositionViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The listener is attached and removed together with the window, so detached rows hold no
        // reference back to the adapter.
        holder.txtAnswer.setOnClickListener(::onItemClicked)
    }

    override fun onViewDetachedFromWindow(holder: PropositionViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.txtAnswer.setOnClickListener(null)
    }

    private fun onItemClicked(view: View) {
        onItemClickListener?.onClick(view)
    }

    class PropositionViewHolder(view: View, thumbnailFormat: ListThumbnailFormat) : RecyclerView.ViewHolder(view) {

        /**
         * In any format other than LeftAlign, the thumbnail fills the whole item with no margins
         * and acts as a background. Only LeftAlign keeps the layout's own size, which is then
         * widened in onBindViewHolder.
         */
        val imgThumbnail = view.findViewById<ImageView>(R.id.stop_quizz_texts_prop_img_vignette).apply {
            if (thumbnailFormat != ListThumbnailFormat.LeftAlign) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                (layoutParams as? RelativeLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
                requestLayout()
            }
        }

        val viewFilter = view.findViewById<View>(R.id.stop_quizz_texts_prop_filter)

        val container = view.findViewById<ViewGroup>(R.id.stop_quizz_texts_prop_container).apply {
            setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_proposition_color", Color.WHITE))
        }

        val txtAnswer = view.findViewById<BrateriaTextView>(R.id.stop_quizz_texts_prop_text).apply {

            // The answer text auto-sizes in 1sp steps, from 12sp up to the body1 size converted
            // from pixels to sp.
            val maxFontsize = ImageFactory.convertPixelToSp(context, FontSize.body1.size).toInt()
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12, maxFontsize, 1, TypedValue.COMPLEX_UNIT_SP)

            setTextColor(ThemeManager.getInstance().getColor("theme_quizz_txt_proposition_color", Color.BLACK))

            // Removing the END_OF rule lets the text span the full width over the full-size
            // thumbnail, instead of sitting beside it.
            if (thumbnailFormat != ListThumbnailFormat.LeftAlign) {
                (layoutParams as? RelativeLayout.LayoutParams)?.removeRule(RelativeLayout.END_OF)
            }
        }
    }
}
