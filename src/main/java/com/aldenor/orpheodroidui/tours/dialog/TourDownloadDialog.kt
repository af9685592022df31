/*
 * Runs as a dialog-styled activity that obtains the tour whose id is passed in its intent, shows
 * progress in a circular gauge and starts the tour once it arrives. onCreate resolves the TourRef,
 * then on a background thread either loads the tour from local data files or asks TourPresenter to
 * download it. Results come back through the ITourHandler callbacks. isActivityVisible, kept by
 * onResume and onPause, decides whether a result starts the tour and updates the gauge, or only
 * closes the activity.
 */
package com.aldenor.orpheodroidui.tours.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.TourPresenter
import com.aldenor.orpheodroidutils.ImageFactory
import com.aldenor.orpheodroidutils.ui.CircleProgress

class TourDownloadDialog : AppCompatActivity(), TourPresenter.ITourHandler {

    /**
     * Starts true, so callbacks that arrive before the first onResume are handled as visible.
     */
    private var isActivityVisible = true

    lateinit var circleProgress: CircleProgress
    lateinit var tourRef: TourRef
    private val tourPresenter = TourPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_tour_download)
        val closeBtn = findViewById<ImageView>(R.id.dialog_tour_download_btn_close)
        closeBtn.setOnClickListener {
            finish()
        }
        circleProgress = findViewById(R.id.dialog_tour_download_circle_progress)
        circleProgress.setEnableGradientProgress(true, Color.GREEN, Color.YELLOW)
        circleProgress.setFillCenterColor(Color.WHITE)
        circleProgress.setEmptyProgressColor(Color.BLACK)
        // The ring is 12 dp thick, converted to pixels for the screen density.
        circleProgress.setProgressWidth(ImageFactory.convertDpToPixel(this, 12))

        val tourId = intent.getStringExtra(extraTourId)
        // The !! makes onCreate throw if getTourRef returns null for the id from the intent.
        tourRef = TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().currentApplication, tourId)!!
        // Taps outside do not dismiss it, so only the close button, a finished load or the failure
        // alert end the activity.
        setFinishOnTouchOutside(false)
        // Loading runs off the main thread. Callbacks can therefore arrive on that thread, which
        // is why the progress and failure UI work is posted with runOnUiThread.
        val thread = Thread {
            // When this flag is set, the tour is read from the data already on the device and no
            // download is started.
            if (ApplicationIntentFeatures.instance.shouldNotLoadApplicationData) {
                Log.d(logTag, "Skip tour download => fetch tour directly")
                // We use "DataFilesPersistence" to fetch the tour directly.
                val tourFilesPersistence = DataFilesPersistence(this)
                tourFilesPersistence.getTourById(tourRef.id, object : PersistenceHandler() {
                    override fun onSuccessLoadTour(result: Tour?) {
                        onDownloadTour(result)
                    }

                    override fun onFailure(error: Throwable?) {
                        onDownloadFailed(error?.message)
                    }
                })
            } else {
                Log.d(logTag, "Start tour download")
                // This activity serves both as the Context and as the handler that receives
                // progress, completion and failure.
                tourPresenter.fullDownloadTour(this, null, tourRef, this)
                Log.d(logTag, "Tour download started")
            }
        }
        thread.start()
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    override fun onDownloadTour(tour: Tour?) {
        Log.d(logTag, "onDownloadTour()")
        // A null tour, or a tour that arrives while the activity is hidden, only closes the
        // activity without starting the tour.
        if (tour != null && isActivityVisible) {
            tourPresenter.startTourDirectly(this, tour, false)
            finish()
        } else {
            finish()
        }
    }

    override fun onDownloadProgress(progress: Int) {
        Log.d(logTag, "onDownloadProgress($progress)")
        runOnUiThread {
            // The indeterminate spinner stays visible while progress is 0 and is hidden at the
            // first positive value.
            if (progress > 0) findViewById<ProgressBar>(R.id.dialog_tour_download_spinner).visibility = View.GONE
            // Progress that arrives while the activity is in the background closes it instead of
            // updating the gauge.
            if (!isActivityVisible) finish() else {
                circleProgress.progress = progress
            }
        }
    }

    override fun onDownloadFailed(message: String?) {
        Log.e(logTag, "Error downloading tour: " + (message ?: ""))
        // A failure while hidden closes the activity silently. While visible, it shows an alert
        // whose OK button closes it.
        if (!isActivityVisible) {
            finish()
        } else {
            val failDownloadTxt = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_fail_download")
            val errorMsgText = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem")
            runOnUiThread {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(failDownloadTxt)
                alertDialogBuilder.setMessage(errorMsgText)
                alertDialogBuilder.setPositiveButton(getString(R.string.ui_ok)) { _, _ -> finish() }
                alertDialogBuilder.show()
            }
        }
    }

    companion object {
        const val logTag = "TourDownloadDialog"

        const val extraTourId = "extraTourId"

        @JvmStatic
        fun show(context: Context, tourRef: TourRef) {
            val intent = Intent(context, TourDownloadDialog::class.java)
            intent.putExtra(extraTourId, tourRef.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
