package com.aldenor.orpheodroidui.stop.glossaire

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop

/**
 * The glossary of the current tour: its stops of view "Poi Glossaire Item", each a word (the
 * stop's title) with its definition (the stop's "description" property), identified by the
 * stop's "keycode" as in glossaire://<keycode> links.
 */
object GlossaireUtils {
    /**
     * Lower case, passed as is to getStopsByView.
     */
    private const val VIEW_GLOSSAIRE_ITEM = "poi glossaire item"

    @JvmStatic
    fun findGlossaireItems(): List<Stop> {
        val tour = TourMLManager.getInstance().currentTour
        // Sorted by title, ignoring case; stops without a title come first.
        return TourMLManager.getInstance().getStopsByView(tour, VIEW_GLOSSAIRE_ITEM)
            .sortedBy { it.title?.lowercase() }
    }

    @JvmStatic
    fun findGlossaireItem(glossaireItemId: Int): Stop? =
        findGlossaireItems().firstOrNull {
            // If two words share a keycode, the first in title order wins.
            TourMLManager.getInstance().getIntProperty(it, "keycode") == glossaireItemId
        }

    /**
     * A missing description gives an empty definition, never null.
     */
    @JvmStatic
    fun getDefinition(item: Stop): String =
        TourMLManager.getInstance().getProperty(item, "description") ?: ""
}
