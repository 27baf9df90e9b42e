/*
 * Maps a clicked sidebar item's id to a route and navigates there, unless that route is already
 * current.
 */
package com.ellania.ui.nav

import androidx.navigation.NavHostController
import app.focus.nav.FocusItem

private class SidebarItemClickHandler(
    private val currentRoute: String,
    private val navController: NavHostController,
) : (FocusItem) -> Unit {
    override fun invoke(item: FocusItem) {
        // Unknown ids fall back to the home route
        val route = when (item.id) {
            "movies" -> CinemaRoute.Home.route
            "search" -> CinemaRoute.Search.route
            "tv" -> CinemaRoute.Tv.route
            "settings" -> CinemaRoute.Settings.route
            else -> CinemaRoute.Home.route
        }

        // Comparing against the current route means clicking the tab already shown does nothing.
        if (currentRoute != route) {
            navController.navigate(route) {
                // Popping up to the start destination with saveState, together with restoreState,
                // lets each tab come back to its saved back stack. launchSingleTop keeps a single
                // copy of the destination on top.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}
