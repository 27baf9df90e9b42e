/*
 * Shows the home screen's movies tab as a navigation destination inside a sidebar layout and sends
 * a clicked movie to its details route. The constructor holds state and callbacks, and the
 * navigation host calls invoke with a scope and back stack entry, which it does not read.
 */
package com.ellania.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellania.ui.screens.HomeScreen
import com.ellania.viewmodel.HomeTab
import com.ellania.viewmodel.MainViewModel

class HomeDestination(
    private val sidebarWrapper: @Composable (@Composable (Modifier) -> Unit) -> Unit,
    private val lastFocusedTmdbId: Int,
    private val mainViewModel: MainViewModel,
    private val onFocusRestoreChanged: (() -> Unit) -> Unit,
    private val onFocusedIdChanged: (Int) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The sidebar wrapper supplies the modifier for the content area beside it
        sidebarWrapper { sidebarModifier ->
            Box(modifier = sidebarModifier, contentAlignment = Alignment.TopStart) {
                // A click records the movie id through onFocusedIdChanged before navigating, and a
                // null mediaType falls back to "movie", so id 42 with no type builds the details
                // route from 42 and "movie".
                HomeScreen(
                    tab = HomeTab.MOVIES,
                    focusRestorationId = lastFocusedTmdbId,
                    onMovieClick = { movie ->
                        onFocusedIdChanged(movie.id)
                        navController.navigate(
                            CinemaRoute.Details.build(
                                movie.id,
                                movie.mediaType ?: "movie"
                            )
                        ) {
                            // Single top means no second copy of the details destination is
                            // stacked when it is already on top.
                            launchSingleTop = true
                        }
                    },
                    viewModel = mainViewModel,
                    onFocusRestore = onFocusRestoreChanged,
                )
            }
        }
    }
}
