/*
 * Shows zoom points as images in a RecyclerView, loading each point's thumbnail file from
 * dataFolderPath with Picasso. A click travels from the item view through a listener that each
 * holder carries only while attached, and from there into the adapter's public
 * onItemClickListener.
 */
package com.aldenor.orpheodroidui.stop.zoom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.squareup.picasso.Picasso

import java.io.File

class ZoomPointAdapter(private val dataFolderPath: String) : RecyclerView.Adapter<ZoomPointAdapter.ViewHolder>() {
    /**
     * The list is replaced only through setPoints, which also notifies the RecyclerView, so the
     * data and the shown items stay in step.
     */
    var zoomPoints = listOf<ZoomPoint>()
        private set

    var onItemClickListener: ((ZoomPoint) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stop_zoom_point_item, parent, false)
        // Replaces the inflated layout params so each item is as wide as its content and as tall
        // as the list.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.item = zoomPoints[position]
        // Clears the recycled holder's previous image first, so a missing thumbnail file leaves
        // the item blank instead of showing another point's picture.
        holder.imageView.setImageDrawable(null)

        val item = holder.item!!
        val thumbPath = item.thumbPath
        // thumbPath is resolved against dataFolderPath; for example, folder "/data/x" and thumb
        // "a/b.jpg" give "/data/x/a/b.jpg". If no file exists there, nothing is loaded.
        val file = File(dataFolderPath, thumbPath)
        if (file.exists()) {
            Picasso.get()
                .load(file)
                .fit()
                .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int {
        return zoomPoints.size
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)

        // The holder forwards clicks only while attached, because the listener is set here and
        // cleared again on detach.
        holder.onClickListener = ::onItemClicked
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        holder.onClickListener = null
    }

    fun setPoints(points: List<ZoomPoint>) {
        this.zoomPoints = points

        notifyDataSetChanged()
    }

    private fun onItemClicked(item: ZoomPoint) {
        // With no listener registered, the click is ignored.
        onItemClickListener?.invoke(item)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.stop_zoom_point_image)

        var onClickListener: ((ZoomPoint) -> Unit)? = null
        var item: ZoomPoint? = null

        init {
            view.setOnClickListener {
                // A click does nothing while no item is bound or while the holder is detached and
                // its listener is null.
                item?.let { onClickListener?.invoke(it) }
            }
        }
    }

}
