/*
 * Wraps callback-based asset loading and MediaPlayer playback in RxJava streams. getLoadSource and
 * downloadAsset each turn one handler callback into a Single that succeeds or fails once.
 * createMediaPlayer prepares a player, optionally seeks, starts it and emits it once, then
 * completes when playback ends or errors on a player error. The player is released when the stream
 * is disposed or terminates.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.media.MediaPlayer
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class MediaHelper {

    companion object {
        fun getLoadSource(dataPersistence: IDataPersistence, asset: Asset): Single<SourceDB> {
            return Single.create<SourceDB> { emitter ->
                dataPersistence.getSourceByUri(asset.sourceList[0].uri, object : PersistenceHandler() {
                    override fun onSuccessLoadSource(source: SourceDB) {
                        emitter.onSuccess(source)
                    }

                    override fun onFailure(error: Throwable) {
                        emitter.onError(error)
                    }
                })
            }
        }

        fun downloadAsset(context: Context, asset: Asset, dataPersistence: IDataPersistence): Single<DownloadAsset> {
            return Single.create<DownloadAsset> { emitter ->
                DownloadManager.getInstance()
                    .downloadAsset(context, asset, dataPersistence, object : DownloadAssetHandler() {
                        override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                            emitter.onSuccess(downloadAsset)
                        }

                        override fun onFailureDownloadTask(taskId: String, error: Throwable) {
                            emitter.onError(error)
                        }
                    })
            }
        }

        /**
         * previousPosition is in milliseconds, as MediaPlayer.seekTo expects, and -1 means play
         * from the beginning.
         */
        fun createMediaPlayer(audioFilePath: String, previousPosition: Int = -1): Observable<MediaPlayer> {
            return Observable.create<MediaPlayer> { emitter ->
                val mediaPlayer = MediaPlayer()
                // This is set before any player work, so the native player is released on
                // unsubscribe and also when the stream completes or errors.
                emitter.setDisposable(object : Disposable {
                    private var disposed = false

                    override fun dispose() {
                        disposed = true
                        mediaPlayer.release()
                    }

                    override fun isDisposed(): Boolean = disposed
                })
                mediaPlayer.setOnErrorListener(MediaPlayer.OnErrorListener { player, what, extra ->
                    emitter.onError(MediaPlayerException(player, what, extra))
                    true
                })
                mediaPlayer.setOnCompletionListener {
                    emitter.onComplete()
                }
                mediaPlayer.setDataSource(audioFilePath)
                // prepare() blocks the subscribing thread until the file is ready. If it throws,
                // the exception becomes onError.
                mediaPlayer.prepare()
                if (previousPosition != -1) {
                    mediaPlayer.seekTo(previousPosition)
                }
                mediaPlayer.start()
                // The player is emitted after start(), so subscribers receive one that is already
                // playing.
                emitter.onNext(mediaPlayer)
            }
        }
    }


}
