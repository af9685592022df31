/*
 * Lists glossary words in a RecyclerView, and each row shows its definition only while it is
 * expanded. The expanded flag lives on each GlossaireData in the items list, so it survives view
 * recycling. A click flips the flag, rebinds that one row, and then tells the listener which
 * position was clicked. The colours are plain fields read at bind time, so a colour change shows
 * only on rows bound afterwards.
 */
package com.aldenor.orpheodroidui.stop.glossaire

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.databinding.ViewGlossaireItemBinding

/**
 * Glossary words; a tap on a word shows or hides its definition, then calls the item clicked
 * listener with the position.
 */
class GlossaireAdapter(val items: ArrayList<GlossaireData>) :
    RecyclerView.Adapter<GlossaireAdapter.ViewHolder>() {

    private var itemClickedListener: ((Int) -> Unit)? = null
    private var textColor = Color.BLACK
    private var bgColor = Color.WHITE
    /**
     * Background of a row whose definition is shown; rows that are not expanded use bgColor.
     */
    private var itemExpandedBgColor = Color.WHITE

    fun setItemClickedListener(listener: ((Int) -> Unit)?) {
        itemClickedListener = listener
    }

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun setBgColor(color: Int) {
        bgColor = color
    }

    fun setItemExpandedBgColor(color: Int) {
        itemExpandedBgColor = color
    }

    fun setItems(newItems: List<GlossaireData>) {
        // The adapter's own list is cleared and refilled rather than replaced, so the list given
        // to the constructor changes with it.
        items.clear()
        items.addAll(newItems)
        // Every row is rebound, since the new items may differ entirely.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ViewGlossaireItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items[position]
        with(holder.binding) {
            glossaireItemTxtWord.text = data.item.title
            glossaireItemTxtWord.setTextSize(FontSize.subtitle1)
            glossaireItemTxtWord.setTextColor(textColor)
            // The definition is stored as HTML and rendered as styled text; a stop without a
            // description gives an empty string and so an empty definition.
            glossaireItemTxtDefinition.text = HtmlCompat.fromHtml(
                GlossaireUtils.getDefinition(data.item), HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            glossaireItemTxtDefinition.setTextSize(FontSize.body1)
            glossaireItemTxtDefinition.setTextColor(textColor)
            // Visibility and background are set for both states, because a recycled view may still
            // carry the previous item's expanded look.
            glossaireItemTxtDefinition.visibility = if (data.isExpanded) View.VISIBLE else View.GONE
            glossaireItemViewDivider.setBackgroundColor(textColor)
            root.setBackgroundColor(if (data.isExpanded) itemExpandedBgColor else bgColor)
            root.setOnClickListener {
                // The position is read when the click happens, not captured at bind time, because
                // rows can move after binding; NO_POSITION means the row is no longer in the data,
                // so the click is ignored.
                val clickedPosition = holder.bindingAdapterPosition
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val clicked = items[clickedPosition]
                clicked.isExpanded = !clicked.isExpanded
                // Only the clicked row is rebound, which applies its new visibility and
                // background.
                notifyItemChanged(clickedPosition)
                // The listener runs after the toggle, so it sees the item's new expanded state.
                itemClickedListener?.invoke(clickedPosition)
            }
        }
    }

    class ViewHolder(val binding: ViewGlossaireItemBinding) : RecyclerView.ViewHolder(binding.root)
}
