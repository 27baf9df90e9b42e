/*
 * Shows the search screen as a navigation destination inside a caller-supplied sidebar wrapper,
 * and connects the screen's callbacks to navigation and to the host's focus state. The wrapper
 * gets a lambda that takes a modifier and places SearchScreen in a top-start Box using it. Movie
 * clicks go through MovieSelectedHandler, which gets the focused-id callback and the nav
 * controller. Back presses pop the back stack.
 */
package com.ellania.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellania.ui.screens.SearchScreen

class SearchDestination(
    private val sidebarWrapper: @Composable (@Composable (Modifier) -> Unit) -> Unit,
    private val lastFocusedTmdbId: Int,
    private val onSidebarToggle: (Boolean) -> Unit,
    private val onFocusRestoreChanged: (() -> Unit) -> Unit,
    private val activeSidebarTabFr: FocusRequester?,
    private val onFocusedIdChanged: (Int) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The wrapper decides where the content goes and supplies the modifier the Box uses.
        sidebarWrapper { modifier ->
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                // Recreated only when the restore callback changes
                val onFocusRestore = remember(onFocusRestoreChanged) {
                    { restore: () -> Unit ->
                        onFocusRestoreChanged(restore)
                    }
                }
                // lastFocusedTmdbId is read once when this object is built, so the screen sees a
                // newer id only when a new SearchDestination is created.
                SearchScreen(
                    focusRestorationId = lastFocusedTmdbId,
                    onMovieClick = MovieSelectedHandler(
                        onFocusedIdChanged = onFocusedIdChanged,
                        navController = navController,
                    ),
                    onBack = { navController.popBackStack() },
                    onSidebarToggle = onSidebarToggle,
                    onFocusRestore = onFocusRestore,
                    sidebarFocusRequester = activeSidebarTabFr,
                )
            }
        }
    }
}
