package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.scenarios.ScenarioManager

/**
 * Class designed to call correct StopActivity
 */
object StopLauncher {

    const val BROADCAST_ON_STOP_OPENED = "BROADCAST_ON_STOP_OPENED"
    const val EXTRA_IS_TRIGGERED = "EXTRA_IS_TRIGGERED"
    const val EXTRA_STOP_ID = "EXTRA_STOP_ID"
    const val EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE"

    /**
     * Open a stop from its keycode
     */
    @JvmOverloads
    @JvmStatic
    fun openStop(activity: Activity, stopKeycode: Int, tour: Tour = TourMLManager.instance.currentTour, isIntro: Boolean = false, isTriggered: Boolean = false): Boolean {
        // Returns false, without opening anything, when the keycode matches no stop in the tour.
        val stop = TourMLManager.instance.getStopByKeycode(tour, stopKeycode) ?: return false

        return openStop(activity, stop, tour, isIntro, isTriggered)
    }

    /**
     * Open a stop from its UUID
     */
    @JvmOverloads
    @JvmStatic
    fun openStop(activity: Activity, stopUUID: String, tour: Tour = TourMLManager.instance.currentTour, isIntro: Boolean = false, isTriggered: Boolean = false): Boolean {
        // Returns false when the id matches no stop in the tour.
        val stop = TourMLManager.instance.getStopById(tour, stopUUID) ?: return false

        return openStop(activity, stop, tour, isIntro, isTriggered)
    }

    /**
     * Open a stop
     */
    @JvmOverloads
    @JvmStatic
    fun openStop(
        activity: Activity,
        stop: Stop,
        tour: Tour = TourMLManager.instance.currentTour,
        isIntro: Boolean = false,
        isTriggered: Boolean = false,
        tourIdToRestore: String = "",
        forceStopType: String? = null
    ): Boolean {
        // Create the intent to open the stop
        val stopIntent = StopFactory.stopActivityIntent(activity, stop, forceStopType)
        // If the stop is inactive, return false
        if (stop.view?.equals("Poi Inactive", true) == true) {
            // Inactive stops are never opened, and no opened broadcast is sent for them. The
            // intent built above is simply discarded.
            return false
        }

        // With chaining, or with the prevent_stop_stacking resource set, a stop opened from a stop
        // replaces it. The old stop is told to pause through a system broadcast, then finished
        // before the new one starts.
        if (ScenarioManager.hasChaining(tour) or activity.resources.getBoolean(R.bool.prevent_stop_stacking)) {
            // Pause and close the current stop before opening the new one
            if (activity is StopActivity) {

                val pauseIntent = Intent("BROADCAST_ACTION_STOP")
                pauseIntent.putExtra("BROADCAST_ACTION_STOP_PAUSE", true)
                activity.sendBroadcast(pauseIntent)
                activity.finish()
            }
        }

        stopIntent.apply {
                putExtra("EXTRA_STOP_IS_INTRO", isIntro)
                // An empty tourIdToRestore is still written, so receivers always find this extra
                // present.
                putExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID", tourIdToRestore)
        }

        // Open the stop
        activity.startActivity(stopIntent)
        // Notify the stop has been openned
        onStopOpened(activity, stop, isTriggered)

        // True means the start was requested and the opened broadcast was sent. It does not
        // confirm that the activity actually launched.
        return true
    }

    /**
     * Notify the opening of a stop to all listeners through a broadcast
     */
    private fun onStopOpened(context: Context, stop: Stop, isTriggered: Boolean) {
        // Create the intent bearing info of the stop
        val intent = Intent(BROADCAST_ON_STOP_OPENED).apply {
            // The broadcast goes through LocalBroadcastManager, so only receivers registered in
            // this app process get it.
            putExtra(EXTRA_IS_TRIGGERED, isTriggered)
            putExtra(EXTRA_STOP_ID, stop.id)
            putExtra(EXTRA_STOP_TYPE, stop.view)
        }
        // Send it
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
