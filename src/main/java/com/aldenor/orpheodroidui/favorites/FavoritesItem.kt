package com.aldenor.orpheodroidui.favorites

import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour

/**
 * One row of the favorites list: a favorite stop, the tour it belongs to and the texts and image
 * shown for it.
 */
data class FavoritesItem(
    val tour: Tour,
    val stop: Stop,
    val title: String,
    val artiste: String,
    val date: String,
    val imageUri: String?
)
