/*
 * Stores one boolean, whether the home screen was seen, in a private shared preferences file.
 */
package jp.go.selrivia.iha

import android.content.Context
import android.content.SharedPreferences

object IHAPreferencesManager {

    //region private properties
    private val SharedPrefName = "sharedPref.db"
    private val PrefKeyHomeViewed = "home_already_viewed"
    //endregion

    //region public methods
    fun setHomeViewed(context: Context) {
        // Inside this scope function the bare apply() resolves to Editor.apply, which saves the
        // change asynchronously.
        getSharedPreferences(context).edit().apply {
            putBoolean(PrefKeyHomeViewed, true)
            apply()
        }
    }

    fun isHomeViewed(context: Context): Boolean {
        // Defaults to false, so a fresh install shows the home screen.
        return getSharedPreferences(context).getBoolean(PrefKeyHomeViewed, false)
    }
    //endregion

    //region private methods
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
    }
    //endregion
}
