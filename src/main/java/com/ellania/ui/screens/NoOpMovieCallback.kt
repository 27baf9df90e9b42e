/*
 * Movie callback that ignores the movie it receives and does nothing.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

internal class NoOpMovieCallback : (Movie) -> Unit {
    override fun invoke(it: Movie) { }
}
