/*
 * Once an asset download completes, loads the first source's image into an ImageView through
 * AssetPresenter.loadBitmapInto, reporting to a Picasso Callback.
 */
package com.aldenor.orpheodroidui.presenters

import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.squareup.picasso.Callback

class AssetLoadBitmapIntoDownloadHandler(
    private val dataPersistence: IDataPersistence,
    private val imageView: ImageView,
    private val callback: Callback
) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
        // Unlike AssetLoadBitmapHandler, a missing asset, source or uri does nothing here, and the
        // callback is not invoked at all.
        downloadAsset?.asset?.sourceList?.firstOrNull()?.uri?.let {
            AssetPresenter.loadBitmapInto(
                dataPersistence,
                it,
                imageView,
                callback
            )
        }
    }
}
