/*
 * Screen listing the user's favorite stops across tours, rebuilt on every resume. The presenter's
 * favorites map tour ids to lists of stop ids. The ids are turned into tour references, the tours
 * are loaded asynchronously through DataFilesPersistence, and each loaded tour's stop ids become
 * FavoritesItem rows that replace the adapter contents. The same favoritesItems list fills the
 * adapter and serves the click handler, so a clicked position maps directly to its item. A click
 * makes that item's tour current and opens its stop screen.
 */
package com.aldenor.orpheodroidui.favorites

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.AnalyticsManager
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.presenters.FavoritePresenter
import com.aldenor.orpheodroidui.stop.StopFactory

class FavoritesActivity : NavigationViewActivity() {

    lateinit var favoriteAdapter: FavoritesAdapter
    private lateinit var favoritePresenter: FavoritePresenter
    private val dataPersistence = DataFilesPersistence(null)
    /**
     * Replaced whole on each successful load, in the same order as the adapter rows; it is empty
     * until the first load succeeds.
     */
    private var favoritesItems = listOf<FavoritesItem>()

    override fun initActivity(currentApplication: Application, savedInstanceState: Bundle?) {
        setContentView(R.layout.favorites)
        initNavigationView(R.id.navigation_view, R.id.drawer_layout)
        actionBar.displayHome(false)

        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_favorites"))

        favoritePresenter = FavoritePresenter(this)

        // Favorites list
        favoriteAdapter = FavoritesAdapter(this)
        val favorites = findViewById<ListView>(R.id.favorites_list)
        favorites.adapter = favoriteAdapter
        favorites.setOnItemClickListener { parent: AdapterView<*>, view: View, pos: Int, id: Long ->
            onItemClicked(parent, view, pos, id)
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloading here lets favorites changed on other screens appear on return.
        updateFavoriteItems()

        // Analytics
        val screenName = this.resources.getString(R.string.analytics_screen_favorites)
        val screenClass = this.javaClass.simpleName
        AnalyticsManager.sendScreenView(this, screenName, screenClass)
    }

    private fun updateFavoriteItems() {
        val favoritesList = favoritePresenter.getFavorites(true)

        // Without a current application the load is skipped and the previously shown list stays.
        val currentApplication = TourMLManager.getInstance().currentApplication ?: return

        val tourIdList = favoritesList.keys.map { TourMLManager.getInstance().getTourRef(currentApplication, it) }
        dataPersistence.getTours(tourIdList, object :
            PersistenceHandler() {

                override fun onSuccessLoadTours(tours: MutableList<Tour>?) {
                    // A null tour list yields no rows, and a tour with no entry in the favorites
                    // map contributes none.
                    favoritesItems = tours?.let { tourList ->
                        tourList.flatMap { tour -> getFavoriteItems(tour, favoritesList[tour.id] ?: emptyList()) }
                    } ?: emptyList()
                    favoriteAdapter.clear()
                    favoriteAdapter.addAll(favoritesItems)
                    favoriteAdapter.notifyDataSetChanged()
                }

                override fun onFailure(error: Throwable?) {}

            }
        )

    }

    private fun onItemClicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val favoriteItem = favoritesItems.get(position)

        val currentTour = TourMLManager.getInstance().currentTour
        // Recorded before switching tours, so the extra carries the tour that was current, or an
        // empty string when there was none.
        var currentTourId = currentTour?.id ?: ""
        // setCurrentTour runs first, so the favorite's tour is already current when the stop
        // intent is built and started.
        TourMLManager.getInstance().setCurrentTour(favoriteItem.tour, this)
        val stopIntent: Intent = StopFactory.stopActivityIntent(this, favoriteItem.stop)
        stopIntent.putExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID", currentTourId)
        startActivity(stopIntent)

        // Analytics
        val category = this.resources.getString(R.string.analytics_screen_list)
        AnalyticsManager.sendSelectPoi(this, favoriteItem.tour, favoriteItem.stop, category)
    }

    /**
     * Maps stop ids to rows and drops ids that getStopById cannot resolve; for example, ids [a, b]
     * where only b exists give one row. A missing title, author or date becomes an empty string,
     * and imageUri stays null when no asset or source is found.
     */
    fun getFavoriteItems(tour: Tour, stopIdList: List<String>): List<FavoritesItem> {
        val items = stopIdList.map { stopId: String ->
            val stop = TourMLManager.getInstance().getStopById(tour, stopId)
            stop?.let {
                val author = TourMLManager.getInstance().getProperty(stop, "cartel_author") ?: ""
                val date = TourMLManager.getInstance().getProperty(stop, "cartel_date") ?: ""
                val assetRefs = listOf("poi_thumbnail", "list_item_image")
                val asset = TourMLManager.getInstance().getAsset(tour, stop, assetRefs)
                val imageUri = asset?.sourceList?.firstOrNull()?.uri
                FavoritesItem(tour = tour, stop = stop, title = stop.title ?: "", artiste = author, date = date, imageUri = imageUri)
            }
        }.filterNotNull()
        return items
    }
}
