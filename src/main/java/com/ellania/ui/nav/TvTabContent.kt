/*
 * Draws the TV home tab as HomeScreen in a top-start Box laid out with the caller's modifier, with
 * no sidebar wrapper of its own. Item clicks follow the same order as the movies tab: record the
 * id, then open its details route.
 */
package com.ellania.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.navOptions
import com.ellania.ui.screens.HomeScreen
import com.ellania.viewmodel.HomeTab
import com.ellania.viewmodel.MainViewModel

class TvTabContent(
    private val lastFocusedTmdbId: Int,
    private val mainViewModel: MainViewModel,
    private val onFocusRestoreChanged: (() -> Unit) -> Unit,
    private val onFocusedIdChanged: (Int?) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Box(m, contentAlignment = Alignment.TopStart) {
            HomeScreen(
                tab = HomeTab.TV,
                focusRestorationId = lastFocusedTmdbId,
                onMovieClick = { movie ->
                    onFocusedIdChanged(movie.id)
                    navController.navigate(
                        CinemaRoute.Details.build(
                            movie.id,
                            movie.mediaType ?: "movie",
                        ),
                        navOptions {
                            // launchSingleTop keeps a repeated click from pushing a second copy of
                            // the same details destination when it is already on top of the back
                            // stack.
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
