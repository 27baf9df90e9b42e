/*
 * Handles a movie selection like HomeDestination's click: it reports the id, then navigates
 * single-top to the details route, treating a null mediaType as "movie".
 */
package com.ellania.ui.nav

import androidx.navigation.NavHostController

import com.ellania.model.Movie

class MovieSelectedHandler(
    private val onFocusedIdChanged: (Int) -> Unit,
    private val navController: NavHostController,
) : (Movie) -> Unit {

    override fun invoke(movie: Movie) {
        onFocusedIdChanged(movie.id)
        navController.navigate(
            CinemaRoute.Details.build(
                movie.id,
                movie.mediaType ?: "movie"
            )
        ) {
            launchSingleTop = true
        }
    }
}
