/*
 * Maps a tour stop's view type string to the UI that shows it: a StopFragment for content inside a
 * screen, a fragment for a menu tab, or an Intent for a full stop activity. Each entry point first
 * checks resource arrays that let an app bind a view name to its own fragment class or theme.
 * These arrays are indexed in parallel with custom_stop_view_names. Only when no custom entry
 * matches does the code fall back to built-in, case-insensitive string matches. Stop properties
 * read through TourMLManager pick between variants such as map with list, Mapbox, geocaching or
 * the Unity custom stop. Fragments named by a class string are created reflectively and must
 * extend StopFragment.
 */
package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.mapbox.common.MapboxOptions
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.languages.LanguagesActivity
import com.aldenor.orpheodroidui.scenarios.bag.BagMenuFragment
import com.aldenor.orpheodroidui.scenarios.score.ScoreMenuFragment
import com.aldenor.orpheodroidui.scenarios.timeline.TimelineMenuFragment
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity
import com.aldenor.orpheodroidui.stop.ar.StopARFragment
import com.aldenor.orpheodroidui.stop.arvideo.StopARVideoFragment
import com.aldenor.orpheodroidui.stop.audio.StopAudioFragment
import com.aldenor.orpheodroidui.stop.card.StopCardFragment
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.StopMatchingFragment
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesFragment
import com.aldenor.orpheodroidui.stop.glossaire.StopGlossaireFragment
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveFragment
import com.aldenor.orpheodroidui.stop.juxtapose.StopJuxtaposeFragment
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardFragment
import com.aldenor.orpheodroidui.stop.list.grid.StopGridFragment
import com.aldenor.orpheodroidui.stop.m360.Stop360Fragment
import com.aldenor.orpheodroidui.stop.next.StopNextFragment
import com.aldenor.orpheodroidui.stop.qcm.StopQcmFragment
import com.aldenor.orpheodroidui.stop.qrcode.StopQRCodeFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzPuzzleFragment
import com.aldenor.orpheodroidui.stop.quizz.code.StopQuizzCodeFragment
import com.aldenor.orpheodroidui.stop.quizz.text.StopQuizzTextsFragment
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowFragment
import com.aldenor.orpheodroidui.stop.survey.StopSurveyFragment
import com.aldenor.orpheodroidui.stop.target.StopTargetFragment
import com.aldenor.orpheodroidui.stop.unity.StopUnityFragment
import com.aldenor.orpheodroidui.stop.unknown.StopUnknownFragment
import com.aldenor.orpheodroidui.stop.video.StopVideoFragment
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Fragment
import com.aldenor.orpheodroidui.stop.zoom.StopZoomFragment
import com.aldenor.orpheodroidui.usermanual.UserManualActivity

import java.util.Locale

/**
 * Holds no state; every call reads resources and TourMLManager afresh, so results follow the
 * current tour and resource configuration.
 */
object StopFactory {

    /**
     * Returns a fragment for a stop shown inside a screen, or null when the type is not handled
     * here. forceStopType replaces stop.view, so a caller can show a stop with another view.
     * JvmOverloads gives Java callers a two-argument form as well.
     */
    @JvmStatic
    @JvmOverloads
    fun stopFragment(activity: Activity, stop: Stop, forceStopType: String? = null): StopFragment? {

        val stopType = forceStopType ?: stop.view
        val stopId = stop.id;

        // support custom view, or overload default view
        val classesName = activity.resources.getStringArray(R.array.custom_stop_fragment_classes)
        val classesView = activity.resources.getStringArray(R.array.custom_stop_view_names)
        // A custom entry wins over every built-in branch below, so an app can override, for
        // example, "Poi AUDIO" with its own class. classesName[i] is read at the index of the
        // matching view name, so the two arrays must stay aligned, and classesName must be at
        // least as long as classesView.
        if (classesName.isNotEmpty() && classesView.isNotEmpty()) {
            for ((i, view) in classesView.withIndex()) {
                if (view != null && view.equals(stopType, ignoreCase = true)) {
                    val className = classesName[i]
                    return stopFragmentFromString(activity, className, stopId)
                }
            }
        }

        // The four list-like types all resolve to a fragment class named in resources, so the list
        // screen can be swapped per app without changing this code.
        if (stopType.equals("List", ignoreCase = true) || stopType.equals("Poi List", ignoreCase = true) || stopType.equals("Group", ignoreCase = true) || stopType.equals("List Item", ignoreCase = true)) {
            val className = activity.getString(R.string.fragment_list)
            return stopFragmentFromString(activity, className, stopId)

        } else if (stopType.equals("Poi Grid", ignoreCase = true)) {
            return StopFragment.newInstance(StopGridFragment(), stopId)

        } else if (stopType.equals("Poi MAP", ignoreCase = true) || stopType.equals("MAP", ignoreCase = true)) {
            val className: String
            // When the stop's boolean property map_open_list_on_map is set, the map variant that
            // also shows a list is used instead of the plain map.
            val mapOpenListOnMap = TourMLManager.getInstance().isProperty(stop, "map_open_list_on_map") // get boolean property
            if (mapOpenListOnMap) {
                className = activity.getString(R.string.fragment_map_list)
            } else {
                className = activity.getString(R.string.fragment_map)
            }
            return stopFragmentFromString(activity, className, stopId)

        } else if (stopType.equals("Poi Interactive", ignoreCase = true)) {
            return StopFragment.newInstance(StopInteractiveFragment(), stopId)

        } else if (stopType.equals("Poi AUDIO", ignoreCase = true)) {
            return StopFragment.newInstance(StopAudioFragment(), stopId)

        } else if (stopType.equals("Poi CARD", ignoreCase = true)) {
            return StopFragment.newInstance(StopCardFragment(), stopId)

        } else if (stopType.equals("Poi SLIDESHOW", ignoreCase = true)) {
            return StopFragment.newInstance(StopSlideShowFragment(), stopId)

        } else if (stopType.equals("Poi VIDEO", ignoreCase = true)) {
            return StopFragment.newInstance(StopVideoFragment(), stopId)

        } else if (stopType.equals("Poi AR", ignoreCase = true)) {
            return StopFragment.newInstance(StopARFragment(), stopId)

        } else if (stopType.equals("Poi 360", ignoreCase = true) || stopType.equals("Poi KRPANO", ignoreCase = true) || stopType.equals("Poi WEB", ignoreCase = true)) {
            return StopFragment.newInstance(Stop360Fragment(), stopId)

        } else if (stopType.equals("Poi VIDEO 360", ignoreCase = true)) {
            return StopFragment.newInstance(StopVideo360Fragment(), stopId);

        } else if (stopType.equals("Poi HTML", ignoreCase = true) || stopType.equals("Poi URL", ignoreCase = true)) {
            return StopFragment.newInstance(StopHTMLFragment(), stopId)

        } else if (stopType.equals("Poi QUIZZ (Texts)", ignoreCase = true)) {
            return StopFragment.newInstance(StopQuizzTextsFragment(), stopId)

        } else if (stopType.equals("Poi QUIZZ (Images)", ignoreCase = true)) {
            return StopFragment.newInstance(StopQuizzImagesFragment(), stopId)

        } else if (stopType.equals("Poi QUIZZ (Matching)", ignoreCase = true)) {
            return StopFragment.newInstance(StopMatchingFragment(), stopId)

        } else if (stopType.equals("Poi QUIZZ (Puzzle)", ignoreCase = true)) {
            return StopFragment.newInstance(StopQuizzPuzzleFragment(), stopId)

        } else if (stopType.equals("Poi QUIZZ (Code)", ignoreCase = true)) {
            return StopFragment.newInstance(StopQuizzCodeFragment(), stopId)

        } else if (stopType.equals("poi flip images", ignoreCase = true) || stopType.equals("poi flip image", ignoreCase = true)) {
            return StopFragment.newInstance(StopFlipImagesFragment(), stopId)

        } else if (stopType.equals("poi custom", ignoreCase = true)) {
            // Any other uuid, or none, leaves the chain and reaches the final return null. Custom
            // stops that redirect to other screens are handled in stopActivityIntent instead.
            val uuid = TourMLManager.getInstance().getProperty(stop, "custom_poi_uuid") // get string property
            if (uuid != null && uuid.equals("123456789", ignoreCase = true)) { // 123456789 => Unity poi
                return StopFragment.newInstance(StopUnityFragment(), stopId)
            }

        } else if (stopType.equals("Poi ALARM", ignoreCase = true)) {

        } else if (stopType.equals("Poi GEOCACHING", ignoreCase = true) || (stopType.equals("Poi NEXT", ignoreCase = true)
                        && TourMLManager.getInstance().getProperty(stop, "poi_next_geocaching") == "true")) {

            // This branch must stay before the plain "Poi NEXT" branch. A NEXT stop whose
            // poi_next_geocaching property is exactly the string "true" is shown as geocaching;
            // any other value reaches StopNextFragment below.
            val className = activity.getString(R.string.fragment_geocaching)
            return stopFragmentFromString(activity, className, stop.id)

        } else if (stopType.equals("Poi NEXT", ignoreCase = true)) {
            return StopFragment.newInstance(StopNextFragment(), stopId)

        } else if (stopType.equals("Poi QRCode", ignoreCase = true)) {
            return StopFragment.newInstance(StopQRCodeFragment(), stopId)

        } else if (stopType.equals("Poi Target", ignoreCase = true)) {
            return StopFragment.newInstance(StopTargetFragment(), stopId)

        } else if (stopType.equals("POI AR Video", ignoreCase = true)) {
            return StopFragment.newInstance(StopARVideoFragment(), stopId)

        } else if (stopType.equals("StopQuizzAnswerFragment", ignoreCase = true)) {
            return StopFragment.newInstance(StopQuizzAnswerFragment(), stopId)

        } else if (stopType.equals("keyboard", ignoreCase = true)) {
            return StopFragment.newInstance(StopKeyboardFragment(), stop.id)

        } else if (stopType.equals("POI Score", ignoreCase = true)) {
            // Score and bag stops reuse the same menu fragments that menuFragment builds for the
            // "score" and "bag" tabs.
            return StopFragment.newInstance(ScoreMenuFragment(), stop.id)

        } else if (stopType.equals("POI Juxtapose", ignoreCase = true)) {
            return StopFragment.newInstance(StopJuxtaposeFragment(), stop.id)

        } else if (stopType.equals("POI Survey", ignoreCase = true)) {
            return StopFragment.newInstance(StopSurveyFragment(), stop.id)

        } else if (stopType.equals("POI Zoom", ignoreCase = true)) {
            return StopFragment.newInstance(StopZoomFragment(), stop.id)

        } else if (stopType.equals("poi bag", ignoreCase = true)) {
            return StopFragment.newInstance(BagMenuFragment(), stop.id)

        } else if (stopType.equals("poi qcm", ignoreCase = true)) {
            return StopFragment.newInstance(StopQcmFragment(), stop.id)

        } else if (stopType.equals("Poi Glossaire", ignoreCase = true)) {
            return StopFragment.newInstance(StopGlossaireFragment(), stopId)

        } else {
            // Unlisted types yield null here, whereas menuFragment falls back to
            // StopUnknownFragment.
            return null
        }

        // Reached by "Poi ALARM", whose branch is empty because alarms open AlarmActivity through
        // stopActivityIntent. Also reached by "poi custom" stops without the Unity uuid.
        return null
    }

    /**
     * Builds the content of a menu tab. The tab stop supplies only its tab_type; the fragment is
     * bound to the first stop after the tab in the current tour, and the method returns null when
     * there is no such stop. Unlike stopFragment, a missing or unknown tab_type falls back to
     * StopUnknownFragment. The result is marked to be retained across configuration changes.
     */
    @JvmStatic
    fun menuFragment(activity: Activity, tabStop: Stop?): StopFragment? {

        val tabType = TourMLManager.getInstance().getProperty(tabStop, "tab_type");

        val tour = TourMLManager.getInstance().currentTour
        // Only the first next stop is used. For example, a tab followed by stops A and B yields a
        // fragment built with A's id.
        var stop = TourMLManager.getInstance().getNextStops(tour, tabStop).firstOrNull()

        var fragment: StopFragment?

        if (stop == null) return null // weird case, better to return null
        val stopId = stop.id

        // support custom view, or overload default view
        val classesName = activity.resources.getStringArray(R.array.custom_stop_fragment_classes)
        val classesView = activity.resources.getStringArray(R.array.custom_stop_view_names)
        fragment = null
        if (classesName.isNotEmpty() && classesView.isNotEmpty()) {
            for ((i, view) in classesView.withIndex()) {
                // Custom mappings are matched against tab_type here, not against the stop's view.
                if (view != null && view.equals(tabType, ignoreCase = true)) {
                    val className = classesName[i]
                    fragment = stopFragmentFromString(activity, className, stopId)
                    break
                }
            }
        }
        if (fragment != null) {
            fragment.setRetainInstance(true)
            return fragment
        }

        if (tabType == null) {
            fragment = StopFragment.newInstance(StopUnknownFragment(), stopId)

        } else if (tabType.equals("map", ignoreCase = true) || tabType.equals("mapbox", ignoreCase = true)) {

            // Looks up the Mapbox id under the two listed property names. Any non-null result
            // selects the Mapbox fragment; its value is not otherwise used.
            val mapboxUUID: String? = TourMLManager.getInstance().getProperty(stop, listOf("map_mapbox_ID", "mapbox_uuid"))

            val className: String

            // Mapbox
            if (mapboxUUID != null) {
                // The theme setting takes priority over the token bundled in resources. The global
                // MapboxOptions token is set here, before the Mapbox fragment is instantiated.
                var mapboxToken: String? = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token")
                if (mapboxToken == null) {
                    mapboxToken = activity.resources.getString(R.string.mapbox_access_token)
                }
                MapboxOptions.accessToken = mapboxToken!!

                className = activity.resources.getString(R.string.fragment_mapbox)
                fragment = stopFragmentFromString(activity, className, stopId)

            } else {
                val mapOpenListOnMap = TourMLManager.getInstance().isProperty(stop, "map_open_list_on_map") // get boolean property
                if (mapOpenListOnMap) {
                    className = activity.resources.getString(R.string.fragment_map_list)
                } else {
                    className = activity.resources.getString(R.string.fragment_map)
                }
                fragment = stopFragmentFromString(activity, className, stopId)
            }

        } else if (tabType.equals("list", ignoreCase = true)) {

            var nextStops = TourMLManager.getInstance().getNextStops(tour, stop)
            // When the list's stop has exactly one next stop and
            // menu_list_directly_open_poi_if_only_one is true, that single stop is opened with its
            // own view through stopFragment. That call can return null for unmatched types.
            // Otherwise the list fragment is built.
            if (nextStops.size == 1 && activity.resources.getBoolean(R.bool.menu_list_directly_open_poi_if_only_one)) {
                stop = nextStops[0]
                fragment = stopFragment(activity, stop)

            } else {
                val className = activity.getString(R.string.fragment_list)
                // This branch returns directly, so the setRetainInstance call below does not run
                // for the list fragment.
                return stopFragmentFromString(activity, className, stopId)
            }

        } else if (tabType.equals("grid", ignoreCase = true)) {
            fragment = StopFragment.newInstance(StopGridFragment(), stopId)

        } else if (tabType.equals("poi html", ignoreCase = true) || tabType.equals("poi url", ignoreCase = true)) {
            fragment = StopFragment.newInstance(StopHTMLFragment(), stopId)

        } else if (tabType.equals("keyboard", ignoreCase = true)) {
            fragment = StopFragment.newInstance(StopKeyboardFragment(), stopId)

        } else if (tabType.equals("qrcode_view", ignoreCase = true) || tabType.equals("qrcode", ignoreCase = true)) {
            fragment = StopFragment.newInstance(StopQRCodeFragment(), stopId)

        } else if (tabType.equals("score", ignoreCase = true)) {
            fragment = StopFragment.newInstance(ScoreMenuFragment(), stopId)

        } else if (tabType.equals("bag", ignoreCase = true)) {
            fragment = StopFragment.newInstance(BagMenuFragment(), stopId)

        } else if (tabType.equals("timeline", ignoreCase = true)) {
            fragment = StopFragment.newInstance(TimelineMenuFragment(), stopId)

        } else {
            fragment = StopFragment.newInstance(StopUnknownFragment(), stopId)
        }

        // The null check covers the list branch, where stopFragment can return null.
        fragment?.setRetainInstance(true)

        return fragment
    }


    /**
     * Builds the Intent that opens a stop as a full screen; the caller starts it. Alarms and "poi
     * custom" stops whose custom_poi_uuid names the user manual or the languages screen are
     * handled first. All other types pick one of three activities, which receive the stop id and
     * an optional theme.
     */
    @JvmStatic
    @JvmOverloads
    fun stopActivityIntent(activity: Activity, stop: Stop, forceStopType: String? = null): Intent {
        val stopType = forceStopType ?: stop.view

        if (stopType.equals("Poi ALARM", ignoreCase = true)) {
            val intent = Intent(activity, AlarmActivity::class.java)
            // CLEAR_TOP brings back an existing AlarmActivity in the task, closing activities
            // above it, instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent

        } else if (stopType.equals("poi custom", ignoreCase = true)) {
            val uuid = TourMLManager.getInstance().getProperty(stop, "custom_poi_uuid") // get string property
            if (uuid != null) {
                if (uuid.equals("poi_redirect_user_manual", ignoreCase = true)) {
                    return Intent(activity, UserManualActivity::class.java)

                } else if (uuid.equals("poi_redirect_languages", ignoreCase = true)) {
                    // As a side effect, the calling activity is finished before the caller starts
                    // LanguagesActivity, which receives languages_force_display set to true.
                    activity.finish()
                    val intent = Intent(activity, LanguagesActivity::class.java)
                    intent.putExtra("languages_force_display", true)
                    return intent
                }
            }
        }

        // Lowercasing with Locale.ROOT keeps the result independent of the device language; for
        // example, "Poi VIDEO" becomes "poi video". Because contains() is case-sensitive, entries
        // in stop_with_config_changes_activity must be written in lowercase.
        val stopTypeLowercase = stopType!!.lowercase(Locale.ROOT)
        val classConstructor = activity.resources.getStringArray(R.array.stop_with_config_changes_activity)
            .contains(stopTypeLowercase);

        // The config-changes list is checked first, so listing "poi video 360" there would pick
        // StopConfigChangesActivity over StopVideo360Activity.
        val intent = if (classConstructor) {
            Intent(activity, StopConfigChangesActivity::class.java)

        } else if (stopTypeLowercase == "poi video 360") {
            Intent(activity, StopVideo360Activity::class.java)

        } else {
            Intent(activity, StopActivity::class.java)
        }

        // EXTRA_STOP_TYPE carries forceStopType, which may be null, rather than the resolved
        // stopType. The theme lookup below uses the resolved type.
        intent.putExtra("EXTRA_STOP_TYPE", forceStopType)
        intent.putExtra("ARG_STOP_ID", stop.id)
        val activityThemeStyle = activityThemeStyle(activity, stopType)
        if (activityThemeStyle != null) {
            intent.putExtra("EXTRA_ACTIVITY_THEME", activityThemeStyle)
        }

        return intent
    }

    /**
     * Creates a fragment from a fully qualified class name through Fragment.instantiate. That call
     * needs a public no-argument constructor and throws if the class cannot be loaded or built. A
     * class that loads but is not a StopFragment raises ClassCastException, so a wrong entry in
     * the custom arrays fails at once.
     */
    private fun stopFragmentFromString(context: Context, fragmentName: String, stopId: String): StopFragment {
        val fragment = Fragment.instantiate(context, fragmentName)
        return if (fragment is StopFragment) {
            StopFragment.newInstance(fragment, stopId)

        } else {
            throw ClassCastException("Custom stop '$fragmentName' should extends StopFragment")
        }
    }

    /**
     * Returns a style resource id for the stop activity, or null to keep its default theme. A
     * custom entry names a style by its resource name, which getIdentifier resolves in the app
     * package. An empty name skips that entry. An unknown name resolves to 0, which ends the
     * search at that entry and falls through to the video rule.
     */
    private fun activityThemeStyle(activity: Activity, stopType: String): Int? {
        // support custom view, or overload default view
        val classesStyle = activity.resources.getStringArray(R.array.custom_stop_activity_theme)
        val classesView = activity.resources.getStringArray(R.array.custom_stop_view_names)
        if (classesStyle.isNotEmpty() && classesView.isNotEmpty()) {
            for (i in classesView.indices) {
                if (classesView[i] != null && classesView[i].equals(stopType, ignoreCase = true) && classesStyle[i].length > 0) {
                    val resId = activity.resources.getIdentifier(classesStyle[i], "style", activity.getPackageName())
                    if (resId != 0) return resId
                    break
                }
            }
        }

        // video stops may hide the title bar when a media controller is shown
        if (stopType.equals("Poi VIDEO", ignoreCase = true) || stopType.equals("Poi VIDEO 360", ignoreCase = true)) {
            // The overlay applies only to the two video types, and only when
            // player_video_hide_title_bar_with_mediacontroller is true. A matching custom style
            // above takes precedence.
            if (activity.resources.getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
                return R.style.AppThemeOverlay
            }
        }

        return null
    }

}
