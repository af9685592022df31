/*
 * Adapts the download handler's callbacks to a single-value reactive emitter: the first downloaded
 * asset ends it with success, and a cancellation or a failure ends it with an error.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import io.reactivex.SingleEmitter
import java.util.concurrent.CancellationException

/**
 * Emits the downloaded asset of a single asset download, or the download's failure.
 */
class DownloadAssetCallback(private val subscriber: SingleEmitter<DownloadAsset>) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
        subscriber.onSuccess(downloadAsset)
    }

    override fun onCancelDownloadTask(taskId: String?) {
        // tryOnError drops the error if the emitter has already finished or been disposed, so a
        // late cancel does not reach the global error handler.
        subscriber.tryOnError(CancellationException("Download $taskId cancelled"))
    }

    override fun onFailureDownloadTask(taskId: String?, error: Throwable?) {
        // A null error still fails the stream, with a message that names the task id.
        subscriber.tryOnError(error ?: Exception("Download $taskId failed"))
    }
}
