package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.squareup.picasso.Callback

/**
 * Shows the images of TourML assets and source uris from their downloaded copies. An asset whose
 * sources are not saved yet is downloaded first (DownloadManager), then shown.
 */
object AssetPresenter {

    /**
     * Receives the decoded image, or null when it could not be had; always on the main thread.
     */
    fun interface BitmapHandler {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /**
     * A shared no-op callback so the short overloads need no nullable callback.
     */
    private val NO_CALLBACK = object : Callback {
        override fun onSuccess() {}
        override fun onError(e: Exception?) {}
    }

    /**
     * Bound to the main looper once, so deliver can post from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Loads the saved source of this uri into the view; nothing is shown when it is not saved.
     */
    fun loadBitmapInto(dataPersistence: IDataPersistence, uri: String, imageView: ImageView) {
        loadBitmapInto(dataPersistence, uri, imageView, NO_CALLBACK)
    }

    fun loadBitmapInto(dataPersistence: IDataPersistence, uri: String, imageView: ImageView, callback: Callback) {
        dataPersistence.getSourceByUri(uri, AssetLoadBitmapIntoSourceHandler(imageView, callback))
    }

    fun loadBitmapInto(context: Context, dataPersistence: IDataPersistence, asset: Asset?, imageView: ImageView) {
        loadBitmapInto(context, dataPersistence, asset, imageView, NO_CALLBACK)
    }

    fun loadBitmapInto(context: Context, dataPersistence: IDataPersistence, asset: Asset?, imageView: ImageView, callback: Callback) {
        // Only the first source is shown. An asset with no source, or whose first source has no
        // uri, fails at once.
        val uri = asset?.sourceList?.firstOrNull()?.uri
        if (uri == null) {
            callback.onError(IllegalArgumentException("Asset without source"))
        } else if (dataPersistence.areSourcesSaved(asset)) {
            loadBitmapInto(dataPersistence, uri, imageView, callback)
        } else {
            // Not saved yet: the asset is downloaded first, and the handler receives the outcome.
            DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence,
                    AssetLoadBitmapIntoDownloadHandler(dataPersistence, imageView, callback))
        }
    }

    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, asset: Asset?, handler: BitmapHandler) {
        val uri = asset?.sourceList?.firstOrNull()?.uri
        if (uri == null) {
            // With no uri the handler is still called, with null.
            deliver(handler, null)
        } else if (dataPersistence.areSourcesSaved(asset)) {
            loadBitmap(dataPersistence, context, uri, handler)
        } else {
            DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence,
                    AssetLoadBitmapHandler(dataPersistence, context, handler))
        }
    }

    /**
     * Decodes the saved source of this uri; the handler gets null when it is not saved.
     */
    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, uri: String, handler: BitmapHandler) {
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler() {
            override fun onSuccessLoadSource(source: SourceDB?) {
                // decodeFile returns null for an unreadable file, so a missing or corrupt file
                // reaches the handler as null.
                deliver(handler, source?.filePath?.let { BitmapFactory.decodeFile(it) })
            }

            override fun onFailure(error: Throwable?) {
                deliver(handler, null)
            }
        })
    }

    private fun deliver(handler: BitmapHandler, bitmap: Bitmap?) {
        // Called directly when already on the main thread, so the handler may run before the load
        // call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.onBitmapLoaded(bitmap)
        } else {
            mainHandler.post { handler.onBitmapLoaded(bitmap) }
        }
    }
}
