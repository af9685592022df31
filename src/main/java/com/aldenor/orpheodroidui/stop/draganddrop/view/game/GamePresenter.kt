/*
 * Runs one drag-and-drop matching screen: loadGame shows progress, starts the question audio, sets
 * the question text and loads the stop's images. Each image asset is downloaded, decoded into a
 * bitmap and sorted into targets and draggable answers, then rendered through MyObserver on the
 * main thread. newAnswer scores each drop and sends the player to the bravo screen once every
 * option matches. setView must run before any other call, because it creates the persistence that
 * all loading goes through.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Log
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import com.aldenor.orpheodroidui.stop.draganddrop.model.AnswerImage
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.TargetImage
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class GamePresenter {
    private val compositeDisposable = CompositeDisposable()
    /**
     * Set only by setView; reading it earlier throws, including from ImageFromAssetHandler.
     */
    internal lateinit var view: GameView

    /**
     * Stays null until the question audio has downloaded and started playing.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Assigned in init's success callback just before createMediaPlayer reads it.
     */
    private var audioFilePath: String? = null
    private lateinit var dataPersistence: IDataPersistence

    fun setView(view: GameView) {
        this.view = view
        dataPersistence = DataFilesPersistence(view.context())
    }

    /**
     * userAnswer must be non-null, or the `!!` throws before anything is rendered.
     */
    fun newAnswer(option: ImageOption, options: List<ImageOption>, imageView: ImageView) {
        val isCorrect = option.answerIndex == option.userAnswer!!.optionIndex
        val answer = option.userAnswer!!

        view.renderResult(isCorrect, option.answerIndex)
        // Runs before the wrong-answer branch, so a correct drop can end the game immediately.
        checkGameStatus(options)

        if (isCorrect) {
            return
        }

        // The view stays frozen for 500 ms on a wrong drop, then revertResult runs on the main
        // thread.
        view.freeze()
        Completable.complete()
            .delay(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onComplete() {
                    view.revertResult(option, answer, imageView)
                }

                override fun onError(e: Throwable) {
                    Log.e("GamePresenter", e.message ?: "")
                }

                override fun onSubscribe(d: Disposable) {
                }

            })
    }

    /**
     * An empty options list counts as complete, because 0 equals size 0.
     */
    private fun checkGameStatus(options: List<ImageOption>) {
        val res = options.count { isAnswerCorrect(it) }

        if (res == options.size) {
            view.redirectToBravo()
        }
    }

    private fun isAnswerCorrect(option: ImageOption): Boolean {
        // An option with no userAnswer counts as not correct.
        return option.userAnswer?.let { option.answerIndex == it.optionIndex } ?: false
    }

    fun loadGame(mStop: Stop, mTour: Tour, previousPosition: Int) {
        view.showProgress()
        init(mStop, mTour, previousPosition)
        keycode(mStop)
        loadImages(mStop, mTour)
    }

    /**
     * With no context it returns at once, and nothing is loaded.
     */
    private fun loadImages(mStop: Stop, mTour: Tour) {
        val context = view.context() ?: return

        // Each downloaded asset is paired with its decoded bitmap, the pairs are gathered into one
        // list, and that list is turned into a GameAsset. Any single failure sends the whole
        // Single to MyObserver.onError.
        downloadStopAssets(context, mTour, mStop)
            .flatMapSingle { asset ->
                return@flatMapSingle getImageFromAsset(asset)
                    .map { Pair(asset, it) }
            }
            .toList()
            .map { it -> convertToGameAsset(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                MyObserver()
            )

    }

    /**
     * Only indices 1 to 4 are scanned, so usages that carry other numbers are dropped. Usages are
     * matched by substring.
     */
    private fun convertToGameAsset(pairs: List<Pair<DownloadAsset, Optional<Bitmap>>>): GameAsset {
        val newPairs = pairs.shuffled()
        val answerImages = mutableListOf<AnswerImage>()
        val targetImages = mutableListOf<TargetImage>()

        for (i in 1..4) {
            newPairs.forEach { pair ->
                val usage = pair.first.assetRef?.usage ?: ""

                // Targets are added in order of i. Within the same i they follow the shuffled
                // order.
                if (usage.contains("matching_${i}_target_image")) {
                    targetImages.add(
                        TargetImage(
                            pair.second.value,
                            i
                        )
                    )
                }

                // Images without a matching target get a negative index
                if (usage.contains("matching_image${i}_without_matching")) {
                    // Example: usage "matching_image3_without_matching" gives AnswerImage(bmp,
                    // bmp, -3), which matches no target.
                    answerImages.add(
                        AnswerImage(
                            pair.second.value,
                            pair.second.value,
                            -i
                        )
                    )
                }

                if (usage.contains("matching_${i}_image_to_drag")) {
                    // The partner is looked up by exact usage in the unshuffled list. Example:
                    // "matching_2_image_to_drag" pairs with "matching_2_found_image"; if there is
                    // none, the drag bitmap itself is used.
                    val foundImage =
                        pairs.firstOrNull { it.first.assetRef?.usage == "matching_${i}_found_image" }
                    answerImages.add(
                        AnswerImage(
                            pair.second.value,
                            foundImage?.second?.value ?: pair.second.value,
                            i
                        )
                    )
                }

            }
        }

        // The answers are shuffled again, so their order does not follow i.
        return GameAsset(targetImages, answerImages.shuffled())
    }

    private fun getImageFromAsset(
        asset: DownloadAsset
    ): Single<Optional<Bitmap>> {
        return Single.create<Optional<Bitmap>> { subscriber ->
            try {
                // A missing first source gives an empty Optional instead of an error. An empty
                // sourceList throws at index 0 and is caught as an error.
                if (asset.asset.sourceList == null || asset.asset.sourceList[0] == null) {
                    subscriber.onSuccess(Optional(null))
                    return@create
                }

                // ImageFromAssetHandler completes the Single once the stored source is read.
                dataPersistence.getSourceByUri(
                    asset.asset.sourceList[0].uri, ImageFromAssetHandler(
                        this, subscriber
                    )
                )
            } catch (ex: Throwable) {
                subscriber.onError(ex)
            }
        }

    }


    private fun keycode(mStop: Stop) {
        val question =
            TourMLManager.getInstance().getProperty(mStop, "matching_question_text") ?: ""
        view.setQuestion(question)
    }

    fun destroy() {
        // Disposes the audio chain started by init, including the player's disposable.
        compositeDisposable.dispose()
    }


    fun init(
        mStop: Stop,
        mTour: Tour,
        previousPosition: Int
    ) {
        // Stops quietly when the stop has no question audio.
        val asset = TourMLManager.getInstance()
            .getAsset(mTour, mStop, "matching_question_audio") ?: return
        val context = view.context() ?: return
        // Download, then look up the stored file, then play it from previousPosition. The nested
        // player subscription is added to compositeDisposable so destroy covers it.
        val disposableAssert = downloadAsset(context, asset)
            .flatMap { getLoadSource(dataPersistence, asset) }
            .subscribe({ sourceDB ->
                audioFilePath = sourceDB.filePath
                val disposable =
                    createMediaPlayer(previousPosition).subscribe({ mediaPlayer = it },
                        { Log.e("GamePresenter", it.message ?: "") })
                compositeDisposable.add(disposable)
            }, { Log.e("GamePresenter", it.message ?: "") })
        compositeDisposable.add(disposableAssert)
    }

    /**
     * -1 means play from the start. Any other value is passed to seekTo before start.
     */
    private fun createMediaPlayer(seekToTime: Int = -1): Observable<MediaPlayer> {
        return Observable.create<MediaPlayer> { subscriber ->
            val mediaPlayer = MediaPlayer()
            subscriber.setDisposable(MediaPlayerDisposable(mediaPlayer))
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                subscriber.onError(MediaPlayerException(mp, what, extra))
                true
            }
            // The Observable completes when playback reaches the end.
            mediaPlayer.setOnCompletionListener { subscriber.onComplete() }
            mediaPlayer.setDataSource(audioFilePath)
            // prepare is synchronous, so it blocks the subscribing thread until the file is ready.
            mediaPlayer.prepare()
            if (seekToTime != -1) mediaPlayer.seekTo(seekToTime)
            mediaPlayer.start()
            subscriber.onNext(mediaPlayer)
        }
    }

    fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset> {
        // Wraps the callback-based download in a Single. What is emitted depends on
        // DownloadAssetCallback.
        return Single.create<DownloadAsset> { subscriber ->
            DownloadManager.getInstance().downloadAsset(
                context, asset, dataPersistence, DownloadAssetCallback(subscriber)
            )
        }
    }

    fun downloadStopAssets(context: Context, mTour: Tour, mStop: Stop): Observable<DownloadAsset> {
        return Observable.create<DownloadAsset> { subscriber ->
            DownloadManager.getInstance().downloadStopAssets(
                context, mTour, mStop, dataPersistence, DownloadStopAssetsCallback(subscriber)
            )
        }
    }

    /**
     * Uses the first source's uri without the null checks done in getImageFromAsset.
     */
    private fun getLoadSource(
        dataPersistence: IDataPersistence, asset: Asset
    ): Single<SourceDB> {
        return Single.create<SourceDB> { subscriber ->
            dataPersistence.getSourceByUri(
                asset.sourceList[0].uri, LoadSourceCallback(subscriber)
            )
        }
    }

    private fun renderGameInView(gameAsset: GameAsset) {
        view.renderGame(gameAsset)
    }

    /**
     * Same comparison as isAnswerCorrect, but with an explicit answer.
     */
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return answer.optionIndex == option.answerIndex
    }


    inner class MyObserver : DisposableSingleObserver<GameAsset>() {

        /**
         * The progress indicator is hidden on both success and error.
         */
        override fun onSuccess(gameAsset: GameAsset) {
            view.hideProgress()
            renderGameInView(gameAsset)
        }

        override fun onError(e: Throwable) {
            view.hideProgress()
            Log.e("GamePresenter", e.message ?: "")
        }

    }
}
