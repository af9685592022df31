/*
 * Supplies one image item view per Asset to an AdapterView. getView reuses the recycled view when
 * one is given, wraps it in a new ViewHolder that attaches a PhotoViewAttacher with the chosen
 * scale type, shows the progress bar and clears the old bitmap. It then cancels any pending
 * Picasso request on that ImageView and asks AssetPresenter to load the asset's bitmap, passing a
 * callback built from the holder.
 */
package com.aldenor.orpheodroidui.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar

import com.github.chrisbanes.photoview.PhotoViewAttacher
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidutils.R
import com.squareup.picasso.Picasso

/**
 * Adapter for images. Handles image download and spinner progress.
 */
class AssetImageAdapter(
    private var assets: List<Asset>,
    private var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
) : BaseAdapter() {
    private val dataPersistence = DataFilesPersistence(null)

    override fun getCount() = assets.size

    /**
     * Returns the Asset itself, typed as Any.
     */
    override fun getItem(position: Int): Any = assets[position]

    /**
     * Ids are just positions, so they are not stable if the asset list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = ViewHolder(parent, convertView, scaleType)
        holder.progressBar.visibility = View.VISIBLE
        // Clearing first keeps a recycled view from showing the previous asset's bitmap while the
        // new one loads.
        holder.imageView.setImageBitmap(null)

        val assetDownloadCallback = AssetDownloadCallback(holder)

        // Cancelling before the new load keeps an older, slower request for this recycled
        // ImageView from finishing after the new one.
        Picasso.get().cancelRequest(holder.imageView)

        AssetPresenter.loadBitmapInto(parent.context, dataPersistence, assets[position], holder.imageView, assetDownloadCallback)

        return holder.itemView
    }

    /**
     * Class holding all views of an image item.
     */
    class ViewHolder(parent: ViewGroup, itemView: View?, scaleType: ImageView.ScaleType) {
        val itemView: View
        val imageView: ImageView
        val progressBar: ProgressBar

        init {
            // Inflated views are not attached here; the AdapterView adds the returned view itself.
            this.itemView = itemView ?: inflateItemView(parent)
            this.imageView = this.itemView.findViewById(R.id.image_imageview)
            this.progressBar = this.itemView.findViewById(R.id.image_progressbar)

            // A new attacher is created on every getView call, including for recycled views, and
            // the ImageView's tag holds a reference to it.
            imageView.tag = PhotoViewAttacher(imageView).also {
                it.setScaleType(scaleType)
            }
        }

        private fun inflateItemView(parent: ViewGroup): View {
            return LayoutInflater.from(parent.context).inflate(R.layout.image, parent, false)
        }
    }
}
