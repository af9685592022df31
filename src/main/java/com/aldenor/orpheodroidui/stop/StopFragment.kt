/*
 * Base fragment for showing one tour stop. onCreate takes the current tour and looks up the stop
 * named by the ARG_STOP_ID argument; if no stop matches, it finishes the host activity. Otherwise
 * it reads keycode display flags from the stop's properties. Once the view exists, it sets the
 * action bar title and then applies the scenario chaining rules. Those rules can mark the stop
 * visited, push an unlock bubble and close, or reopen the last visited stop. Next and previous
 * navigation follow stop properties through StopLauncher, and the host callback is held only
 * between onAttach and onDetach.
 */
package com.aldenor.orpheodroidui.stop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.menu.IMenuActivity
import com.aldenor.orpheodroidui.scenarios.BubbleManager
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowFragment

abstract class StopFragment : Fragment() {
    /**
     * Set by updateDataMenuFragment from a "keycode" or "poi_keycode" property, and null when the
     * stop has neither.
     */
    protected var keycode: String? = null
    protected var displayKeycodeBeforeTitle = false

    @JvmField
    protected val dataPersistence: IDataPersistence = DataFilesPersistence(null)

    @JvmField
    var mTour: Tour? = null
    @JvmField
    var mStop: Stop? = null

    /**
     * Null when the context does not implement IStopActivity or after detach, so every use goes
     * through a safe call.
     */
    @JvmField
    protected var stopActivityListener : IStopActivity? = null

    /**
     * @return this fragment received parent activity callback.
     * May be [IMenuActivity]. null otherwise.
     */
    protected val menuActivityCallback get() = (stopActivityListener as? IMenuActivity)

    abstract fun resume()
    abstract fun pause()
    abstract fun clear()

    abstract fun preferredScreenOrientation(): Int
    abstract fun refresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mTour = TourMLManager.instance.currentTour
        // A missing ID is looked up as an empty string, and missing arguments leave mStop null;
        // either way the check below can close the activity.
        arguments?.let { args ->
            mStop = TourMLManager.instance.getStopById(mTour, args.getString(ARG_STOP_ID) ?: "")
        }
        // Returning here skips updateDataMenuFragment, and later callbacks guard against a null
        // mStop with an explicit check or safe calls.
        if (mStop == null) {
            finishActivity()
            return
        }

        updateDataMenuFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is set before chaining runs, because checkChaining may finish this activity or
        // open another stop.
        updateActionBar()
        checkChaining()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        stopActivityListener = (context as? IStopActivity)
    }

    override fun onDetach() {
        super.onDetach()
        stopActivityListener = null
    }

    /******
     * INTERFACE FUNCTIONS
     ******/

    override fun startActivity(intent: Intent) {
        val stack = intent.getBooleanExtra("stack", false)

        // With chaining, the current activity is closed so stops replace each other; an intent
        // extra "stack" set to true keeps it open.
        if (ScenarioManager.hasChaining(mTour) && !stack) {
            finishActivity()
        }

        super.startActivity(intent)
    }

    open fun isChainedStop(): Boolean {
        // Bag items and slideshow fragments never count as chained, even when the tour has
        // chaining.
        return ScenarioManager.hasChaining(mTour) && !ScenarioManager.isBagItem(mStop) && this !is StopSlideShowFragment
    }

    /******
     * UTILITIES
     ******/

    open fun checkChaining() {
        if (mStop != null && ScenarioManager.hasChaining(mTour) && !ScenarioManager.isBagItem(mStop)) {
            // When the launching intent sets EXTRA_NOT_VISITED, the whole visit, unlock and reopen
            // logic below is skipped.
            val skipUnlockBubble = activity?.intent?.getBooleanExtra("EXTRA_NOT_VISITED",
                    false) ?: false

            if (!skipUnlockBubble) {
                //Update Visited POI
                if (!ScenarioManager.isIntro(mTour, mStop!!.id)) {
                    if (!ScenarioManager.isVisited(context, mTour!!.id, mStop!!.id)) {
                        // On the first visit to a non-intro stop with a map marker, the stop is
                        // recorded, an unlock bubble whose intent opens this stop is pushed, and
                        // the activity closes. The return skips the reopen step.
                        if (ScenarioManager.hasMapMarker(mTour, mStop)) {
                            ScenarioManager.visitStop(requireContext(), mTour!!, mStop!!)
                            BubbleManager.instance.push(
                                    context, TranslationManager.getInstance().getTranslationForDefaultLocale(context, "poi_unlock_notification"),
                                    ContextCompat.getDrawable(requireContext(), R.drawable.unlocked),
                                    StopFactory.stopActivityIntent(requireActivity(), mStop!!)
                            )
                            finishActivity()
                            return
                        }
                    }
                }

                // Only a StopActivity host reopens the last visited stop, and only when that ID
                // differs from this stop and resolves in the tour.
                if(activity is StopActivity) {
                    // Mark this stop as visited, then reopen the last visited stop if it is another one
                    ScenarioManager.visitStop(requireContext(), mTour!!, mStop!!)

                    val idVisitedStop = ScenarioManager.getLastVisitedStopId(
                            requireContext(),
                            mTour!!.id)
                    if (idVisitedStop != null && idVisitedStop != mStop!!.id) {
                        val visitedStop = TourMLManager.instance.getStopById(mTour, idVisitedStop)
                        if (visitedStop != null) {
                            StopLauncher.openStop(requireActivity(), visitedStop)
                        }
                    }
                }
            }
        }
    }

    open fun openNextStop() {
        openChainingStop(getChainingStop())
    }

    open fun openPreviousStop() {
        openChainingStop(getPreviousChainingStop())
    }

    open fun updateActionBar() {
        // ActionBar modification
        if (menuActivityCallback != null && menuActivityCallback!!.isCurrentFragment(this).not())
            return

        var title = mStop?.title?:""

        stopActivityListener?.brateriaActionBar?.title = title

        // The title_use_keycode_instead_of_title flag takes precedence. Otherwise, for keycode
        // "12" and title "Nave", the bar shows "12 - Nave", or just "12" when the title is empty.
        keycode?.let {
            // Use the keycode instead of the title
            if (resources.getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                stopActivityListener?.brateriaActionBar?.title = it
            } // Display the keycode before the title
            else if (resources.getBoolean(R.bool.title_display_keycode_before_title) || displayKeycodeBeforeTitle) {
                if (title.isEmpty())
                    stopActivityListener?.brateriaActionBar?.title = it
                else
                    stopActivityListener?.brateriaActionBar?.title = "$it - $title"
            }
        }

        // The back control is shown unless the activity is the task root, and it defaults to shown
        // when no activity is attached.
        stopActivityListener?.brateriaActionBar?.displayBack(activity?.isTaskRoot?.not()?:true)
    }

    open fun onPauseStop() {
        pause()
    }

    open fun getChainingStop(): Stop? {
        // The result is null both when the property is absent and when its ID matches no stop in
        // the tour.
        val stopId = TourMLManager.instance.getProperty(mStop, "chaining_ref")

        if (stopId == null) {
            return null
        }
        return TourMLManager.instance.getStopById(mTour, stopId)
    }

    open fun getPreviousChainingStop(): Stop? {
        val previousStopId = TourMLManager.instance.getProperty(mStop, "chaining_previous_ref")

        if (previousStopId == null) {
            return null
        }
        return TourMLManager.instance.getStopById(mTour, previousStopId)
    }

    open fun getNextStopLabel(): String? {
        return TourMLManager.instance.getProperty(mStop, "chaining_label")
    }

    open fun getPreviousStopLabel(): String? {
        return TourMLManager.instance.getProperty(mStop, "chaining_previous_label")
    }

    open fun onBackPressed() {
        clear()
    }

    open fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false

    open fun finishActivity() {
        activity?.finish()
    }

    protected open fun updateDataMenuFragment() {
        // Both flags are reset first so a rerun on another stop cannot keep stale values.
        displayKeycodeBeforeTitle = false
        keycode = null
        mStop?.let {stop ->
            stop.propertySet?.list?.forEach {
                // The name match ignores case, but the value must be exactly "true".
                if (it.name.equals("poi_display_keycode", true) && it.property == "true") {
                    displayKeycodeBeforeTitle = true
                }
                // If several keycode properties exist, the last one in the list wins.
                if (it.name.equals("keycode", true) || it.name.equals("poi_keycode", true)) {
                    keycode = it.property
                }
            }
        }
    }

    private fun openChainingStop(stop: Stop?) {
        activity?.let { theActivity ->
            // Close the current stop when there is nothing to chain to, or when configured to

            if (stop == null || resources.getBoolean(R.bool.close_stop_on_chaining_navigation)) {
                finishActivity()
            }

            if (stop != null) {
                // The intro flag is carried over from the intent that opened the current stop.
                StopLauncher.openStop(theActivity, stop, isIntro = theActivity.intent.getBooleanExtra("EXTRA_STOP_IS_INTRO", false))
            }
        }
    }

    companion object {
        const val ARG_STOP_ID = "ARG_STOP_ID"

        @JvmStatic
        fun newInstance(fragment: StopFragment, stopId: String): StopFragment {
            val args = Bundle().apply {
                putString(ARG_STOP_ID, stopId)
            }
            return fragment.apply {
                arguments = args
            }
        }
    }
}
