/*
 * Maps each screen to its route string, and Details adds placeholders for an id and a media type.
 */
package com.ellania.ui.nav

/**
 * Navigation routes for the main app.
 */
sealed class CinemaRoute(val route: String) {
    object Home : CinemaRoute("home")
    object Search : CinemaRoute("search")
    object Movies : CinemaRoute("movies")
    object Tv : CinemaRoute("tv")
    object Settings : CinemaRoute("settings")

    object Details : CinemaRoute("details/{tmdbId}/{mediaType}") {
        /**
         * Fills the two placeholders of route in order, so build(550, "movie") gives
         * "details/550/movie".
         */
        fun build(tmdbId: Int, mediaType: String) = "details/$tmdbId/$mediaType"
    }
}
