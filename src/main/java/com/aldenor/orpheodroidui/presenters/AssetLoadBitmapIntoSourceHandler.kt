/*
 * Receives a loaded SourceDB from persistence and has Picasso show the file at its filePath in the
 * ImageView.
 */
package com.aldenor.orpheodroidui.presenters

import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File

class AssetLoadBitmapIntoSourceHandler(
    private val imageView: ImageView,
    private val callback: Callback) : PersistenceHandler() {
    override fun onSuccessLoadSource(source: SourceDB?) {
        // Without a source nothing loads and the callback is not called.
        source ?: return
        imageView.post {
            Picasso.get().load(File(source.filePath)).into(imageView, callback)
        }
    }
}
