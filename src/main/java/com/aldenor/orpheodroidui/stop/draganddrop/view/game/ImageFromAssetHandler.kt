/*
 * Adapts a persistence lookup into the Single created by getImageFromAsset. A null source succeeds
 * with an empty Optional, and a found source is decoded with the presenter's view context.
 * Decoding failures, or a view not yet set, are routed to onError instead of being thrown.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.graphics.Bitmap

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import com.aldenor.orpheodroidutils.ImageFactory

import io.reactivex.SingleEmitter

class ImageFromAssetHandler(
    private val presenter: GamePresenter,
    private val subscriber: SingleEmitter<Optional<Bitmap>>
) : PersistenceHandler() {

    override fun onSuccessLoadSource(source: SourceDB?) {
        try {
            val bitmap = source?.let {
                ImageFactory.createBitmapFromFilePath(presenter.view.context(), it.filePath)
            }
            subscriber.onSuccess(Optional(bitmap))
        } catch (ex: Throwable) {
            subscriber.onError(ex)
        }
    }
}
