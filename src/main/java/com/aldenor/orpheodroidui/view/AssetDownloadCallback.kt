package com.aldenor.orpheodroidui.view

import android.view.View

import com.squareup.picasso.Callback

/**
 * Hides an image item's spinner once its image is shown or has failed.
 */
class AssetDownloadCallback(private val holder: AssetImageAdapter.ViewHolder) : Callback {

    /**
     * The spinner goes in both outcomes, so a failed image never leaves it spinning.
     */
    override fun onSuccess() {
        holder.progressBar.visibility = View.GONE
    }

    override fun onError(e: Exception?) {
        holder.progressBar.visibility = View.GONE
    }
}
