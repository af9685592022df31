/*
 * Builds Firebase Analytics events for tour, point-of-interest, survey, screen and area-entry
 * actions. Each public send method fills a fresh Bundle, with event names and keys taken mostly
 * from string resources, and uses the private add helpers for shared fields. It then hands the
 * Bundle to logEvent. logEvent merges in whatever bundle was last given to
 * setDefaultEventParameters before sending, so defaults set once apply to every later event.
 */
package com.aldenor.orpheodroidui.managers

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.R
import kotlin.jvm.JvmStatic

object AnalyticsManager {
    /**
     * Held by reference, not copied, so changes made to that Bundle after it is set show up in
     * later events; null means no defaults.
     */
    private var defaultEventParameters: Bundle? = null

    @JvmStatic
    fun sendSelectPoi(context: Context, tour: Tour, selectedStop: Stop, openedFrom: String) {
        val event = context.resources.getString(R.string.analytics_event_select_poi)
        val params = Bundle()

        addTourTitle(params, context, tour)
        addTourLang(params, context, tour)
        addPoiTitle(params, context, selectedStop)
        addPoiKeycode(params, selectedStop)
        params.putString(context.resources.getString(R.string.analytics_parameter_poi_opened_from), openedFrom)

        logEvent(context, event, params)
    }

    @JvmStatic
    fun sendSelectTour(context: Context, tour: Tour) {
        val event = context.resources.getString(R.string.analytics_event_select_tour)
        val params = Bundle()

        addTourTitle(params, context, tour)
        addTourLang(params, context, tour)

        logEvent(context, event, params)
    }

    @JvmStatic
    fun sendSelectAudioDescription(context: Context, tour: Tour, stop: Stop) {
        val event = context.resources.getString(R.string.analytics_event_select_audiodescription)
        val params = Bundle()

        addTourTitle(params, context, tour)
        addTourLang(params, context, tour)
        addPoiTitle(params, context, stop)

        logEvent(context, event, params)
    }

    @JvmStatic
    fun sendSurveyAnswer(context: Context, tour: Tour, stop: Stop, answer: String) {
        // Unlike most events here, the survey and screen-view event names and parameter keys are
        // literal strings rather than resources.
        val event = "survey_answer"
        val params = Bundle()

        params.putString("answer", answer)
        params.putString("tour_id", tour.id)
        addPoiKeycode(params, stop)

        logEvent(context, event, params)
    }

    @JvmStatic
    fun sendScreenView(context: Context, screenName: String, screenClass: String) {
        val event = "screen_view"
        val params = Bundle()

        params.putString("screen_name", screenName)
        params.putString("screen_class", screenClass)

        logEvent(context, event, params)
    }

    /**
     * Send a trigger enter event to Firebase Analytics.
     *
     * @param triggerName           zone code name
     * @param lastTriggeredZoneName last triggered zone code name
     */
    @JvmStatic
    fun sendBleEnterArea(context: Context, triggerName: String?, lastTriggeredZoneName: String?) {
        val event = context.resources.getString(R.string.analytics_event_enter_area)
        val bundle = Bundle()
        // Either name may be null; putString stores the null value under its key.
        bundle.putString(context.resources.getString(R.string.analytics_parameter_area_title), triggerName)
        bundle.putString(context.resources.getString(R.string.analytics_parameter_previous_area_title), lastTriggeredZoneName)
        logEvent(context, event, bundle)
    }

    @JvmStatic
    fun setDefaultEventParameters(parameters: Bundle?) {
        // Passing null clears the defaults.
        defaultEventParameters = parameters
    }

    private fun addTourTitle(params: Bundle, context: Context, tour: Tour) {
        val tourRef = TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().currentApplication, tour.id)
        // If no tour reference matches the tour's id, the title parameter is stored as null.
        params.putString(context.resources.getString(R.string.analytics_parameter_tour_title), tourRef?.getGATitle())
    }

    private fun addTourLang(params: Bundle, context: Context, tour: Tour) {
        params.putString(context.resources.getString(R.string.analytics_parameter_tour_locale), tour.lang)
    }

    private fun addPoiTitle(params: Bundle, context: Context, stop: Stop) {
        params.putString(context.resources.getString(R.string.analytics_parameter_poi_title), stop.gATitle)
    }

    private fun addPoiKeycode(params: Bundle, stop: Stop) {
        // Value is the stop's keycode property, or null when the stop has none.
        params.putString("poi_keycode", TourMLManager.getInstance().getProperty(stop, "keycode"))
    }

    private fun logEvent(context: Context, eventName: String, params: Bundle) {
        // Copying leaves the caller's bundle unchanged when defaults are added.
        val paramsWithDefault = Bundle(params)
        defaultEventParameters?.let {
            // Defaults are added after the event's own values, so a shared key takes the default;
            // for example, a default named answer would replace the survey answer.
            paramsWithDefault.putAll(it)
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, paramsWithDefault)
    }
}
