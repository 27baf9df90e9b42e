/*
 * Defines a closed set of four navigation entries as singleton objects, each supplying the
 * FocusItem id, label and icon through the sealed constructor, and collects them in ALL. The ids
 * match the route strings of the same-named CinemaRoute objects.
 */
package com.ellania.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.ui.graphics.vector.ImageVector

import app.focus.nav.FocusItem

/**
 * Top-level navigation entries, each with an id, a label and an icon.
 */
sealed class CinemaNavItem(
    override val id: String,
    override val label: String,
    override val icon: ImageVector,
) : FocusItem {

    object Search : CinemaNavItem("search", "Search", Icons.Outlined.Search)
    object Movies : CinemaNavItem("movies", "Movies", Icons.Outlined.Movie)
    object Tv : CinemaNavItem("tv", "TV Shows", Icons.Outlined.Tv)
    object Settings : CinemaNavItem("settings", "Settings", Icons.Outlined.Settings)

    companion object {
        /**
         * This list fixes the order of the entries for anyone reading ALL. A new object subclass
         * is left out unless it is also listed here.
         */
        val ALL = listOf(
            Search,
            Movies,
            Tv,
            Settings
        )
    }
}
