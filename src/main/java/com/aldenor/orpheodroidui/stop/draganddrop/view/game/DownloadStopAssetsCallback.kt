/*
 * Adapts the download handler's callbacks to a multi-value reactive emitter: each downloaded asset
 * is passed on as it arrives, the all-assets callback completes the stream, and a cancellation or
 * a failure ends it with an error.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import io.reactivex.ObservableEmitter
import java.util.concurrent.CancellationException

/**
 * Emits each downloaded asset of a stop and completes once all its assets are downloaded.
 */
class DownloadStopAssetsCallback(private val subscriber: ObservableEmitter<DownloadAsset>) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
        subscriber.onNext(downloadAsset)
    }

    override fun onDownloadedAllAssets() {
        // Completion is the only end signal for a successful download, so operators such as toList
        // emit only once this runs.
        subscriber.onComplete()
    }

    override fun onCancelDownloadTask(taskId: String?) {
        // tryOnError ignores the error when the stream has already completed or been disposed.
        subscriber.tryOnError(CancellationException("Download $taskId cancelled"))
    }

    override fun onFailureDownloadTask(taskId: String?, error: Throwable?) {
        subscriber.tryOnError(error ?: Exception("Download $taskId failed"))
    }
}
