/*
 * Downloads or loads one tour picked by the "tour" extra, fetches any missing asset files and then
 * opens the tour, closing itself afterwards. Setup reads the tour reference, styles the screen,
 * then tries the checked server. On any failure or with no server it falls back to a saved copy.
 * processTour then checks each asset source: an unsaved one starts a bulk asset download when
 * online, or an error popup when offline. Leaving the screen cancels the tour's download task.
 */
package jp.go.selrivia.iha

import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.aldenor.orpheodroidcontroller.download.DownloadHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Server
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.Popup
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.presenters.TourPresenter

class DownloadActivity : AppCompatActivity() {

    /**
     * Stays null when the "tour" extra matches no tour; onCreate stops early in that case.
     */
    private var tourRef: TourRef? = null
    private lateinit var downloadTextView: TextView
    /**
     * Cached once so the progress callback can prefix each percentage without a new lookup.
     */
    private lateinit var downloadingText: String
    /**
     * Set only in processTour; until then clearAllDownloadTasks cannot read it.
     */
    private lateinit var tour: Tour
    private val dataPersistence = DataFilesPersistence(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_download)

        // In case locale as changed if the user has modified it in application itself
        (applicationContext as BrateriaApplication).refreshDefaultLocale()

        // Must run first: every later step uses tourRef.
        initProperties()
        if (tourRef == null) return
        initBackgroundImageView()
        initDownloadTextView()
        downloadTour()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        clearAllDownloadTasks()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearAllDownloadTasks()
    }

    private fun initProperties() {
        //Get the downloadingText
        downloadingText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "download_downloading")

        //Get the tour from the path
        val app = TourMLManager.getInstance().getCurrentApplication()
        val path = intent?.extras?.getString("tour") ?: ""
        tourRef = TourMLManager.getInstance().getTourRef(app, path)

        // With no such tour the screen closes; onCreate stops after this step.
        if (tourRef == null) finish()
    }

    private fun initDownloadTextView() {
        //Get defaultColor
        val defaultColor = ContextCompat.getColor(this, R.color.default_color)
        val bgTextViewColor = ThemeManager.getInstance().getColor("theme_download_downloading_bg_color", defaultColor)

        //Get text
        val downloadingTxt = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "download_downloading")

        downloadTextView = findViewById(R.id.download_downloading)
        downloadTextView.text = downloadingTxt
        downloadTextView.setBackgroundColor(bgTextViewColor)
    }

    private fun initBackgroundImageView() {
        val imageUri = ThemeManager.getInstance().getAssetUri("theme_download_bg_image") ?: return

        val imageView = findViewById<ImageView>(R.id.download_image)
        AssetPresenter.loadBitmapInto(dataPersistence, imageUri, imageView)
    }

    private fun downloadTour() {
        val server = ServerManager.getInstance().getCheckedServer()
        if (server != null) {
            // Server URI and tour path are joined with no separator, so any slash has to come from
            // one of them.
            val url = server.getUri() + tourRef!!.getPath()
            val downloadTourML = TourMLDownload()
            downloadTourML.downloadTour(this, url, dataPersistence, object : DownloadHandler {
                override fun onDownloadedTour(tour: Tour) {
                    processTour(server, tour)
                }

                override fun onFailure(throwable: Throwable) {
                    // A failed network download is not shown to the user directly; it falls back
                    // to the saved copy, and an error appears only if none exists.
                    loadTourOffline()
                }
            })

        } else {
            loadTourOffline()
        }
    }

    private fun loadTourOffline() {
        // Tours are looked up by the reference's id, not its path.
        if (dataPersistence.isTourSaved(tourRef?.getId())) {
            dataPersistence.getTourById(tourRef!!.getId(), object : PersistenceHandler() {
                override fun onSuccessLoadTour(tour: Tour) {
                    // Passing no server makes processTour show an error, rather than download, for
                    // any source not yet saved.
                    processTour(null, tour)
                }
            })
        } else {
            val errorMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(this@DownloadActivity, "tour_fail_download")
            displayInternetError(errorMessage)
        }
    }

    /**
     * Stores the tour so startTour and clearAllDownloadTasks can use it.
     */
    private fun processTour(server: Server?, tour: Tour) {
        this.tour = tour

        //Process needs download
        tour.assetList?.forEach {
            it?.sourceList?.forEach {
                // A null URI becomes an empty string before the saved check.
                val updatedAt = it?.uri ?: ""
                //If the source is not saved and the device hasn't got the internet, we cannot continue
                if (!dataPersistence.isSourceSaved(updatedAt)) {
                    if (server == null) {
                        val errorMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(this@DownloadActivity, "download_internet_problem")
                        displayInternetError(errorMessage)
                    } else {
                        // One call downloads the tour's assets; the return below stops the loop at
                        // the first missing source, so it starts only once.
                        DownloadManager.getInstance().downloadTourAssets(this, tour, dataPersistence, object : DownloadAssetHandler() {
                            override fun onDownloadingAllAssets(indexDownload: Int, downloadedAssetMb: Double, fullTourMb: Double) {
                                // Runs on the main thread because it changes a view; e.g. 42 gives
                                // the downloading text followed by "42 %".
                                runOnUiThread {
                                    downloadTextView.text = "$downloadingText $indexDownload %"
                                }
                            }

                            override fun onDownloadedAllAssets() {
                                // The tour opens only after this callback, not while the download
                                // is still running.
                                startTour()
                            }
                        })
                    }
                    // Stops the scan at the first unsaved source, so at most one error popup or
                    // one download starts.
                    return
                }
            }
        }

        //If we are here, all sources are already saved, we can continue
        startTour()
    }

    private fun displayInternetError(errorMessage: String) {
        val error = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "error")
        val popup = Popup(this)
        popup.hideCancelButton()
        // Cancel is hidden, so OK is the only way out; it closes this screen.
        popup.show(error, errorMessage, object : Popup.IPopupButtonListener {
            override fun onOk() {
                this@DownloadActivity.finish()
            }

            override fun onCancel() {
            }
        })
    }

    private fun startTour() {
        val tourPresenter = TourPresenter()
        tourPresenter.startTourDirectly(this@DownloadActivity, tour, true)
        // Finishing keeps this screen out of the back stack behind the tour.
        finish()
    }

    private fun clearAllDownloadTasks() {
        try {
            // If no tour has been processed yet, reading the uninitialized tour throws, and the
            // catch below takes it.
            val task = DownloadManager.getInstance().getDownloadTask(tour.id)
            task?.cancelDownload()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
