/*
 * Binds stops to rows, and the current thumbnail format decides the view holder kind: left-aligned
 * or full-width. The style fields are copied into each holder on every bind, and assigning stops
 * rebinds the whole list. Because of this, setting the style first means the first bind already
 * uses it. Full-width holders also get the fixed height read from resources.
 */
package com.aldenor.orpheodroidui.stop.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder

/**
 * Rows of stops: a thumbnail on the left for LeftAlign, a full-width thumbnail under a banner
 * otherwise. The style is set before the stops.
 */
class ListAdapter(context: Context?, private val dataPersistence: IDataPersistence) :
    RecyclerView.Adapter<BaseItemViewHolder>() {

    /**
     * The height is read once at construction and is zero when no context was given.
     */
    private val fixedItemHeight = context?.resources?.getDimensionPixelSize(R.dimen.stop_list_full_width_fixed_height) ?: 0

    var displayKeycode = false
    var centerText = false
    var itemBGColor = Color.TRANSPARENT
    var itemTextColor = Color.BLACK
    var thumbnailFormat: ListThumbnailFormat? = null
    var itemTextAlignment = View.TEXT_ALIGNMENT_TEXT_START
    /**
     * Passed to the holders as is; it stays 0.0 unless the caller sets it.
     */
    var density = 0.0
    var onItemClickListener: BaseItemViewHolder.OnItemClickListener? = null

    var stops: List<Stop> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            // Any new list rebinds every row, so style changes made before this assignment are
            // applied too.
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = stops.size

    /**
     * All rows share one type, chosen from the format at the time of each call; a null format or
     * either full-width format gives the full-width holder.
     */
    override fun getItemViewType(position: Int): Int =
        if (thumbnailFormat == ListThumbnailFormat.LeftAlign) TYPE_LEFT_ALIGN else TYPE_FULL_WIDTH

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder =
        if (viewType == TYPE_LEFT_ALIGN) LeftAlignThumbnailViewHolder.instance(parent)
        else FullThumbnailViewHolder.instance(parent)

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        // The style is pushed on each bind, so a change to these fields shows up on the next
        // rebind of that row.
        holder.initWith(displayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat, itemTextAlignment, density)
        holder.updateUi(stops[position], dataPersistence)
        holder.setOnClickListener(onItemClickListener)
        (holder as? FullThumbnailViewHolder)?.updateItemSize(fixedItemHeight)
    }

    companion object {
        /**
         * These values are returned by getItemViewType and tested by onCreateViewHolder.
         */
        private const val TYPE_FULL_WIDTH = 0
        private const val TYPE_LEFT_ALIGN = 1
    }
}
