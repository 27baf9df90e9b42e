/*
 * Renders the movies home tab inside a supplied sidebar wrapper, passing the wrapper's modifier to
 * a top-start Box that holds HomeScreen. Clicking an item first reports its id through
 * onFocusedIdChanged, then navigates to the details route built from that id and its media type.
 */
package com.ellania.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.navOptions
import com.ellania.ui.screens.HomeScreen
import com.ellania.viewmodel.HomeTab
import com.ellania.viewmodel.MainViewModel

/**
 * All collaborators are fixed at construction, so lastFocusedTmdbId is the value read when this
 * instance was built; a newer id reaches HomeScreen only through a new instance.
 */
class CinemaDestination(
    private val sidebarWrapper: @Composable (@Composable (Modifier) -> Unit) -> Unit,
    private val lastFocusedTmdbId: Int,
    private val mainViewModel: MainViewModel,
    private val onFocusRestoreChanged: (() -> Unit) -> Unit,
    private val onFocusedIdChanged: (Int?) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // sidebarWrapper chooses the modifier m, and the Box is laid out with whatever it passes
        // in.
        sidebarWrapper { m ->
            Box(m, contentAlignment = Alignment.TopStart) {
                // A null mediaType falls back to "movie", so the details route always gets a type
                // string.
                HomeScreen(
                    tab = HomeTab.MOVIES,
                    focusRestorationId = lastFocusedTmdbId,
                    onMovieClick = { movie ->
                        onFocusedIdChanged(movie.id)
                        navController.navigate(
                            CinemaRoute.Details.build(
                                movie.id,
                                movie.mediaType ?: "movie",
                            ),
                            navOptions {
                                launchSingleTop = true
                            },
                        )
                    },
                    viewModel = mainViewModel,
                    onFocusRestore = { callback -> onFocusRestoreChanged(callback) },
                )
            }
        }
    }
}
