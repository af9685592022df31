/*
 * Left-aligned-thumbnail stop list cell for card layouts. The companion factory inflates
 * stop_list_item_left_align without attaching it to the parent, and the keycode shows when the
 * inherited rule or the stop's "list_display_keycode" TourML property says so.
 */
package com.aldenor.orpheodroidui.stop.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder

open class CardLeftAlignThumbnailViewHolder(
    containerView: View
) : LeftAlignThumbnailViewHolder(containerView) {

    companion object {
        fun instance(parent: ViewGroup): CardLeftAlignThumbnailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.stop_list_item_left_align, parent, false)
            return CardLeftAlignThumbnailViewHolder(view)
        }
    }

    override fun shouldDisplayKeycode(): Boolean {
        val property = TourMLManager.getInstance().isProperty(stop, "list_display_keycode")
        // Either source alone is enough, so the property can add a keycode but can never hide one
        // the superclass would show.
        return super.shouldDisplayKeycode() || property
    }
}
