/*
 * Bridges a finished asset download to AssetPresenter.loadBitmap, so a bitmap is decoded from the
 * asset's first source once the download completes.
 */
package com.aldenor.orpheodroidui.presenters

import android.content.Context

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence

class AssetLoadBitmapHandler(
    private val dataPersistence: IDataPersistence,
    private val context: Context,
    private val handler: AssetPresenter.BitmapHandler
) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
        // A missing asset, source or uri sends null to the handler, so the caller still gets a
        // callback.
        downloadAsset?.asset?.sourceList?.firstOrNull()?.uri?.let {
            AssetPresenter.loadBitmap(
                dataPersistence,
                context,
                it,
                handler
            )
        } ?: handler.onBitmapLoaded(null)
    }
}
