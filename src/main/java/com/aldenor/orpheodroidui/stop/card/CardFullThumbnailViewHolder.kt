/*
 * Full-width stop list cell for card layouts, built by the companion factory. It shows the keycode
 * when the inherited rule allows it or when the stop's TourML "list_display_keycode" property is
 * set.
 */
package com.aldenor.orpheodroidui.stop.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder

open class CardFullThumbnailViewHolder(
    containerView: View
) : FullThumbnailViewHolder(containerView) {

    companion object {
        fun instance(parent: ViewGroup): CardFullThumbnailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.stop_list_item_full_width, parent, false)
            return CardFullThumbnailViewHolder(view)
        }
    }

    override fun shouldDisplayKeycode(): Boolean {
        // The property is looked up on every call, even when the superclass rule alone would
        // already return true.
        val property = TourMLManager.getInstance().isProperty(stop, "list_display_keycode")
        return super.shouldDisplayKeycode() || property
    }
}
