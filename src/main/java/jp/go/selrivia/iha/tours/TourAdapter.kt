/*
 * Lists tour titles using the stock single-line row layout and restyles each row as it is
 * produced. Every row gets white 18sp text and fixed padding. When the theme defines
 * theme_tours_item_bg_color, the row also gets a background that switches to an altered color
 * while pressed, focused or selected.
 */
package jp.go.selrivia.iha.tours

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager

/**
 * Adapter that presents a tour title in every line
 */
class TourAdapter(context: Context, tourTitles: List<String>)
    : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, tourTitles) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView may return a recycled convertView, so every attribute is set again on each
        // call rather than only for new rows.
        val view = super.getView(position, convertView, parent)
        view.findViewById<TextView>(android.R.id.text1).also { rowTextView ->
            rowTextView.setTextColor(android.graphics.Color.WHITE)
            rowTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // These padding values are raw pixels, so the visual spacing changes with screen
            // density.
            rowTextView.setPadding(25,25,25,25)
            initItemBackgroundColor(rowTextView)
        }
        return view
    }

    private fun initItemBackgroundColor(itemView: View) {
        // If the theme has no such color, the row keeps whatever background it already had.
        ThemeManager.getInstance().getProperty<Int>("theme_tours_item_bg_color")?.let { backgroundColor ->
            val alteredColor = com.aldenor.orpheodroidutils.Color.alterColor(backgroundColor, 0.8f)
            val buttonModes = StateListDrawable().also {
                // Active state
                it.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(alteredColor))
                it.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(alteredColor))
                it.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(alteredColor))
                // Default color
                it.addState(intArrayOf(), ColorDrawable(backgroundColor))
            }
            itemView.background = buttonModes
        }
    }
}
