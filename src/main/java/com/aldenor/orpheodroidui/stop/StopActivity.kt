/*
 * Hosts one tour stop: it resolves the stop from the launch intent's "ARG_STOP_ID", adds or
 * restores the StopFragment that renders it, and forwards lifecycle, back and key events to that
 * fragment and to an optional strategy object. The strategy class is chosen by name from a string
 * resource and receives the same lifecycle calls after the activity's own work. A broadcast
 * receiver, registered during initActivity and removed in onDestroy, lets other components resume,
 * pause or close this stop by id. On every resume the stop is published as the current stop, the
 * screen orientation is chosen and the previous/next chaining banner is rebuilt.
 */
package com.aldenor.orpheodroidui.stop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.presenters.TourPresenter
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidutils.ClassUtils
import com.aldenor.orpheodroidutils.ui.FontUtils
import java.lang.ref.WeakReference

open class StopActivity : NavigationViewActivity(), IStopActivity {

    protected var tour: Tour? = null
    protected var stop: Stop? = null
    protected var stopFragment: StopFragment? = null
    /**
     * Built by reflection in onCreate; the safe cast leaves this null when the named class does
     * not implement IBaseStopStrategy, and every call on it is then skipped.
     */
    protected var baseStopStrategy: IBaseStopStrategy? = null
    /**
     * True when the launch intent flags this stop as a tour introduction; it swaps the back button
     * for a close button and can hide the app bar.
     */
    protected var isIntro: Boolean = false

    private lateinit var receiverStop: ReceiverStop

    /**
     * Read from the intent on every access, so it follows whatever intent the activity currently
     * holds.
     */
    protected val disableChaining: Boolean
        get() = intent.getBooleanExtra(EXTRA_DISABLE_CHAINING, false)

    override fun onCreate(savedInstanceState: Bundle?) {

        // Created before super.onCreate so that the receiver field is initialised whenever
        // onDestroy later tries to unregister it.
        receiverStop = ReceiverStop(this)

        // Base stop strategy
        baseStopStrategy = ClassUtils.newInstanceFromClassName(resources.getString(R.string.class_base_stop_strategy)) as? IBaseStopStrategy

        // The theme has to be applied before super.onCreate()
        if (intent.hasExtra(EXTRA_ACTIVITY_THEME)) {
            val extras = intent.extras!!
            setTheme(extras.getInt(EXTRA_ACTIVITY_THEME))
        }

        super.onCreate(savedInstanceState)

        baseStopStrategy?.onCreate(savedInstanceState)
    }

    override fun initActivity(application: Application?, savedInstanceState: Bundle?) {
        setContentView(R.layout.stop_base)

        initNavigationView(R.id.navigation_view, R.id.drawer_layout)

        val extras = intent.extras
        val stopId = extras?.getString("ARG_STOP_ID")
                ?: ""

        // Returning here skips fragment creation, receiver registration, strategy initialisation
        // and action bar setup, leaving tour, stop and stopFragment null.
        if (stopId.isEmpty()) {
            return
        }

        isIntro = intent.getBooleanExtra(EXTRA_STOP_IS_INTRO, false)

        if (!TourMLManager.getInstance().currentTourHasScoreTab) {
            setupScoreAction()
        }

        tour = TourMLManager.getInstance().getCurrentTour()
        stop = TourMLManager.getInstance().getStopById(tour, stopId)

        // After a restore the fragment manager has already re-added the fragment, so adding a new
        // one would stack a duplicate in stop_content.
        if (savedInstanceState == null) {
            stopFragment = instantiateContentFragment()
            intent.extras?.let {
                // The extras are merged only when the fragment already has an arguments bundle; a
                // fragment created without arguments receives nothing here.
                stopFragment?.arguments?.putAll(it)
            }
            stopFragment?.let {
                supportFragmentManager.beginTransaction()
                        .add(R.id.stop_content, it)
                        .commit()
            }
        } else {
            stopFragment = supportFragmentManager.findFragmentById(R.id.stop_content) as? StopFragment
        }

        // Defaults to pausing: extras without the key give true, while a null extras bundle gives
        // false and no broadcast is sent.
        val pauseAudio = intent.extras?.getBoolean(EXTRA_STOP_PAUSE_AUDIO, true)
                ?: false
        if (pauseAudio) {
            // The broadcast has no stop id, so every registered ReceiverStop passes its id filter
            // and pauses its own fragment.
            val intent = Intent(BROADCAST_ACTION_STOP)
            intent.putExtra(BROADCAST_ACTION_STOP_PAUSE, true)
            sendBroadcast(intent)
        }

        IntentFilter(BROADCAST_ACTION_STOP).let {
            ContextCompat.registerReceiver(this, receiverStop, it, ContextCompat.RECEIVER_EXPORTED)
        }

        baseStopStrategy?.initActivity(this, stopFragment, application, savedInstanceState)

        initActionbar()
    }

    override fun updateBackButtonVisibility() {
        // Intro and chained stops show a close button instead of back.
        if (isIntro || stopFragment?.isChainedStop() == true) {
            actionBar.displayBack(false)
            actionBar.displayClose(true)

        } else {
            super.updateBackButtonVisibility()
        }
    }

    override fun onResume() {
        super.onResume()

        TourMLManager.getInstance().setCurrentStop(stop)

        // Set the preferred rotation, unless overridden by `stop_prefer_manifest_orientation`
        if (!resources.getBoolean(R.bool.stop_prefer_manifest_orientation) && !shouldLockScreenToPortrait()) {
            // Falls back to full user rotation when there is no fragment or it states no
            // preference.
            requestedOrientation =
                    stopFragment?.preferredScreenOrientation() ?: ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        setupChainingButtons()
        baseStopStrategy?.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause so the manager holds a current stop only while this screen is in the
        // foreground.
        TourMLManager.getInstance().setCurrentStop(null)
        baseStopStrategy?.onPause()
    }

    override fun onDestroy() {

        try {
            unregisterReceiver(receiverStop)
        } catch (e: IllegalArgumentException) { // catch only if the receiver wasn't previously registered
        }

        stopFragment?.clear()
        baseStopStrategy?.onDestroy()

        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        stopFragment?.onBackPressed()
        baseStopStrategy?.onBackPressed()
    }

    override fun shouldLockScreenToPortrait(): Boolean {
        val orientation = stopFragment?.preferredScreenOrientation()
        // Only a fragment preferring USER or FULL_USER can be locked to portrait; any other fixed
        // preference, such as landscape, is never overridden.
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_USER || orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
                && super.shouldLockScreenToPortrait()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment sees the key first, and the default handling runs only when it does not
        // return true.
        return stopFragment?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        // Every close path, including the receiver's finish flag, goes through this check; when
        // the stop has the property the activity is not finished directly.
        if (TourMLManager.getInstance().isProperty(stop, "poi_go_to_root_on_close")) {
            popToRoot()
        } else {
            super.finish()
        }
    }

    protected open fun instantiateContentFragment(): StopFragment? {
        // Without a resolved stop no fragment is made and stop_content stays empty.
        val stop = this.stop ?: return null

        return StopFactory.stopFragment(this, stop, intent?.getStringExtra(EXTRA_STOP_TYPE))
    }

    private fun initActionbar() {
        if (isIntro && TourMLManager.getInstance().isProperty(tour, "tour_poi_introduction_no_appbar")) {
            actionBar.actionBar.hide()
        }
    }

    private fun setupChainingButtons() {
        if (disableChaining) {
            return
        }

        // Both neighbours must exist for the banner to count as chaining; a lone next or previous
        // stop shows its button without an arrow icon.
        val nextStop = stopFragment?.getChainingStop()
        val previousStop = stopFragment?.getPreviousChainingStop()

        val isChaining = nextStop != null && previousStop != null

        val nextLabel = stopFragment?.getNextStopLabel() ?: ""
        val previousLabel = stopFragment?.getPreviousStopLabel() ?: ""

        val nextButton: TextView? = findViewById<TextView>(R.id.stop_chaining_next)
        nextButton?.let {
            setupChainingButton(nextStop, it, nextLabel, isChaining, false, View.OnClickListener {
                stopFragment?.openNextStop()
            })
        }

        val previousButton: TextView? = findViewById<TextView>(R.id.stop_chaining_previous)
        previousButton?.let {
            setupChainingButton(previousStop, it, previousLabel, false, isChaining, View.OnClickListener {
                stopFragment?.openPreviousStop()
            })
        }

        val backgroundColor = ThemeManager.getInstance().getColor("theme_chaining_banner_color", Color.WHITE)
        findViewById<ViewGroup>(R.id.stop_chaining_container)?.let {
            it.setBackgroundColor(backgroundColor)
            // The banner shows if at least one button ended up visible; with chaining disabled it
            // keeps its layout state.
            it.visibility = if ((nextButton?.visibility == View.VISIBLE || previousButton?.visibility == View.VISIBLE)) View.VISIBLE else View.GONE
        }
    }

    /**
     * The button is hidden only when there is neither a label nor a stop; otherwise the label wins
     * and a blank label falls back to the stop title, for example label " " with a stop titled
     * "Hall" shows "Hall".
     */
    private fun setupChainingButton(nextStop: Stop?, buttonNext: TextView, label: String, displayNextIcon: Boolean, displayPreviousIcon: Boolean, onClickListener: View.OnClickListener) {
        if (label.isBlank() && nextStop == null) {
            buttonNext.visibility = View.GONE
        } else {
            buttonNext.text = if (label.isBlank() && nextStop != null) nextStop.title else label
            buttonNext.typeface = FontUtils.getTypeface(this)
            buttonNext.visibility = View.VISIBLE
            // The listener is attached even when only a label exists and nextStop is null.
            buttonNext.setOnClickListener(onClickListener)

            val nextImage: Drawable? = if (displayNextIcon) ContextCompat.getDrawable(this, R.drawable.chaining_next) else null
            val previousImage: Drawable? = if (displayPreviousIcon) ContextCompat.getDrawable(this, R.drawable.chaining_previous) else null

            ScenarioManager.styleChainingButton(this, tour, stop, buttonNext, nextImage, previousImage)
        }
    }

    private fun popToRoot() {
        // With no current tour nothing happens, so the activity stays open.
        val tour = TourMLManager.getInstance().getCurrentTour() ?: return

        val tourPresenter = TourPresenter()
        tourPresenter.startTourDirectly(this, tour, true)
    }

    private class ReceiverStop(activity: StopActivity) : BroadcastReceiver() {

        /**
         * A weak reference does not keep the activity from being garbage collected while the
         * receiver is still registered.
         */
        private val weakActivity: WeakReference<StopActivity> = WeakReference(activity)

        override fun onReceive(context: Context, intent: Intent) {

            val activity = weakActivity.get()
            if (activity != null) {
                if (intent.hasExtra(BROADCAST_EXTRA_STOP_ID)) {
                    val stopId = intent.getStringExtra(BROADCAST_EXTRA_STOP_ID)
                    // Ids match case-insensitively; a broadcast without the id extra applies to
                    // every open stop.
                    if (!stopId.equals(activity.stop?.id.orEmpty(), ignoreCase = true)) {
                        return
                    }
                }

                // The three flags are checked independently, so one intent can resume, pause and
                // then finish in that order.
                if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_RESUME, false)) {
                    activity.stopFragment?.resume()
                }

                if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_PAUSE, false)) {
                    activity.stopFragment?.onPauseStop()
                }

                if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_FINISH, false)) {
                    activity.finish()
                }
            }
        }
    }

    companion object {

        const val EXTRA_STOP_IS_INTRO = "EXTRA_STOP_IS_INTRO"

        /**
         * Passed to StopFactory to choose the fragment type for the stop.
         */
        const val EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE"
        /**
         * Theme resource id applied before super.onCreate.
         */
        const val EXTRA_ACTIVITY_THEME = "EXTRA_ACTIVITY_THEME"

        const val EXTRA_DISABLE_CHAINING = "EXTRA_DISABLE_CHAINING"

        // Flag to pause audio playback when opening the stop.
        const val EXTRA_STOP_PAUSE_AUDIO = "EXTRA_STOP_PAUSE_AUDIO"

        // Constants used for the broadcast listener
        const val BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP"
        const val BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME"
        const val BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE"
        const val BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH"
        /**
         * Restricts a broadcast to the stop whose id matches, ignoring case.
         */
        const val BROADCAST_EXTRA_STOP_ID = "BROADCAST_EXTRA_STOP_ID"
    }
}
