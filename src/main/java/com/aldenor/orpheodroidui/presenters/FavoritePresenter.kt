/*
 * Keeps favorite stops as a map from tour id to stop ids, held in memory and stored as JSON in
 * private shared preferences. The map is read once at construction; each add, remove or reset
 * edits it and rewrites the stored JSON, and getFavorites(true) rereads it. Adds and removes also
 * log an analytics event with the tour language and stop title.
 */
package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.R

import java.lang.ref.WeakReference

/**
 * Presenter for favorites
 *
 * Save, load and manipulate the list of stops in favorites
 */
class FavoritePresenter(context: Context) {

    companion object {
        // shared preferences key
        private const val prefsFavoritesKey = "favorites"
    }

    /**
     * Weak application context; once it is cleared, saving and event logging stop and loading
     * yields an empty map.
     */
    private val weakContext: WeakReference<Context> = WeakReference(context.applicationContext)

    // map of favorites stops
    private var favorites: MutableMap<String, MutableList<String>> = loadFavorites()

    /**
     * Checks every tour's list, so a stop favorited under any tour counts.
     */
    fun isStopAlreadyInFavorites(stop: Stop): Boolean {
        favorites.values.forEach {
            it.forEach {
                if(it == stop.id) {
                    return true
                }
            }
        }
        return false
    }

    fun addStopToFavorites(tour: Tour, stop: Stop) {
        val context = weakContext.get() ?: return
        val stopId = stop.id ?: return

        // Tours without an id share one key; the first stop of a tour gets a new list, and ids are
        // appended without a duplicate check.
        var stops = favorites[tour.id ?: ""]
        if (stops == null) {
            stops = mutableListOf()
        }
        stops.add(stopId)
        favorites[tour.id ?: ""] = stops
        saveFavorites()

        val eventParams = Bundle()
        eventParams.putString(context.resources.getString(R.string.analytics_parameter_tour_locale), tour.lang)
        eventParams.putString(context.resources.getString(R.string.analytics_parameter_poi_title), stop.gATitle)
        FirebaseAnalytics.getInstance(context).logEvent(context.resources.getString(R.string.analytics_event_add_poi_to_favorites), eventParams);
    }

    fun removeStopFromFavorites(tour: Tour, stop: Stop) {
        val stopId = stop.id ?: return
        val context = weakContext.get() ?: return

        // An absent stop leaves the map unchanged, but saving and the event still happen.
        var stops = favorites[tour.id ?: ""]
        if (stops != null) {
            // remove el
            stops.remove(stopId)
            // Emptied tours are dropped from the map.
            if (stops.isEmpty()) {
                favorites.remove(tour.id ?: "")
            } else {
                favorites[tour.id ?: ""] = stops
            }
        }
        saveFavorites()

        val eventParams = Bundle()
        eventParams.putString(context.resources.getString(R.string.analytics_parameter_tour_locale), tour.lang)
        eventParams.putString(context.resources.getString(R.string.analytics_parameter_poi_title), stop.gATitle)
        FirebaseAnalytics.getInstance(context).logEvent(context.resources.getString(R.string.analytics_event_remove_poi_from_favorites), eventParams);
    }

    /**
     * Returns the live map; update=true swaps in a fresh copy, detaching maps returned earlier.
     */
    fun getFavorites(update: Boolean = false): Map<String, List<String>> {
        if (update) {
            favorites = loadFavorites()
        }
        return favorites
    }

    fun reset() {
        favorites.clear()
        saveFavorites()
    }

    private fun saveFavorites() {
        val context = weakContext.get() ?: return
        val editor = context.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE).edit()
        // Rewrites the whole map, e.g. {"t1":["s1","s2"]}; apply writes asynchronously.
        editor.putString(prefsFavoritesKey, Gson().toJson(favorites))
        editor.apply()
    }

    private fun loadFavorites(): MutableMap<String, MutableList<String>> {
        val context = weakContext.get() ?: return mutableMapOf()
        val prefs = context.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE)
        prefs?.getString(prefsFavoritesKey, null)?.let {
            // generic type of the stored map, needed by Gson
            val mapType = object : TypeToken<MutableMap<String, MutableList<String>>>() {}.type
            return try {
                // Malformed JSON or a null result gives an empty map instead of failing
                // construction.
                Gson().fromJson<MutableMap<String, MutableList<String>>>(it, mapType) ?: mutableMapOf()
            } catch (ex: JsonSyntaxException) {
                mutableMapOf()
            }
        }
        return mutableMapOf()
    }

}
