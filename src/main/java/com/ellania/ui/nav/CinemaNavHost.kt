/*
 * Builds the TV app's navigation shell. CinemaNavHost holds the nav controller, the view model and
 * small pieces of UI state, and AppNavigation maps each route to a screen. Tv and Settings are
 * wrapped directly in a sidebar lambda that draws TvNavigationFramework around them. Home, Movies
 * and Search are handed that lambda, while Details gets none. State flows down as values and comes
 * back up through callbacks for the focused item id, a focus-restore action and sidebar
 * visibility.
 */
package com.ellania.ui.nav

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ellania.ui.screens.DetailsScreen
import com.ellania.ui.screens.SettingsScreen
import com.ellania.viewmodel.MainViewModel
import app.focus.nav.TvNavigationFramework

@Composable
    fun CinemaNavHost() {
        val navController = rememberNavController()
        val mainViewModel: MainViewModel = viewModel()
        // Survives recreation through rememberSaveable and starts at 0 until a screen reports a
        // focused id.
        var lastFocusedTmdbId by rememberSaveable { mutableIntStateOf(0) }
        val backStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = backStackEntry?.destination?.route
        // The result is false while no back stack entry exists (the route is null) and on Details,
        // so the framework is told to hide the sidebar there.
        val shouldShowSidebar = currentRoute in listOf(
            CinemaRoute.Home.route, CinemaRoute.Movies.route, CinemaRoute.Tv.route,
            CinemaRoute.Settings.route, CinemaRoute.Search.route,
        )

        // Keeps the sidebar tab highlighted for the current top-level route
        var lastActiveTabId by rememberSaveable { mutableStateOf("movies") }
        // The when has no else branch, so any other route, such as Details, leaves the previous
        // tab highlighted. Home shares the "movies" tab with Movies.
        LaunchedEffect(currentRoute) {
            when (currentRoute) {
                CinemaRoute.Home.route,
                CinemaRoute.Movies.route -> lastActiveTabId = "movies"
                CinemaRoute.Tv.route -> lastActiveTabId = "tv"
                CinemaRoute.Settings.route -> lastActiveTabId = "settings"
                CinemaRoute.Search.route -> lastActiveTabId = "search"
            }
        }
        // This reads the state at this recomposition, so the sidebar lambda below sees the tab as
        // of the latest route change.
        val activeTabId = lastActiveTabId

        // These use plain remember rather than rememberSaveable, so they reset to null, true and
        // null when the activity is recreated.
        val focusRestoreCallback = remember { mutableStateOf<(() -> Unit)?>(null) }
        val showSidebar = remember { mutableStateOf(true) }
        val activeSidebarTabFr = remember { mutableStateOf<FocusRequester?>(null) }
        // Every screen placed in the wrapper gets an empty Modifier (see the content call below),
        // so callers must add any layout modifiers themselves.
        val sidebarWrapper: @Composable (@Composable (Modifier) -> Unit) -> Unit = { content ->
            TvNavigationFramework(
                items = CinemaNavItem.ALL,
                currentRoute = activeTabId,
                onItemSelected = { item ->
                    if (item.route != currentRoute) {
                        // This skips navigation when the tab's route is already current.
                        // launchSingleTop stops a second copy of a destination being pushed when
                        // it is already on top.
                        navController.navigate(item.route) {
                            launchSingleTop = true
                        }
                    }
                },
                initialFocusRoute = "movies",
                shouldShowSidebar = shouldShowSidebar,
                showSidebar = showSidebar.value,
                logo = painterResource(com.ellania.R.drawable.sidebar_logo),
                focusRestoreCallback = focusRestoreCallback.value,
                onTabFocusRequesterChanged = remember { { fr -> activeSidebarTabFr.value = fr } }
            ) {
                content(Modifier)
            }
        }
        // The remembered lambda keeps the same instance across recompositions. Null ids are
        // ignored, so the last real id is kept; for example, 42 followed by null still leaves 42.
        val onFocusedIdChanged = remember<(Int?) -> Unit> { { id -> if (id != null) lastFocusedTmdbId = id } }
        AppNavigation(
            navController = navController,
            mainViewModel = mainViewModel,
            lastFocusedTmdbId = lastFocusedTmdbId,
            onFocusedIdChanged = onFocusedIdChanged,
            onFocusRestoreChanged = { callback -> focusRestoreCallback.value = callback },
            onSidebarToggle = { show -> showSidebar.value = show },
            activeSidebarTabFr = activeSidebarTabFr.value,
            sidebarWrapper = sidebarWrapper,
        )
    }

@Composable
fun AppNavigation(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    lastFocusedTmdbId: Int,
    onFocusedIdChanged: (Int?) -> Unit,
    onFocusRestoreChanged: ((() -> Unit)?) -> Unit = {},
    onSidebarToggle: (Boolean) -> Unit = {},
    activeSidebarTabFr: FocusRequester? = null,
    sidebarWrapper: @Composable (@Composable (Modifier) -> Unit) -> Unit,
) {
    // All four transitions are None, so switching screens is instant in both directions.
    NavHost(
        navController = navController,
        startDestination = CinemaRoute.Home.route,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        composable(CinemaRoute.Home.route) {
            // The factory's result is invoked with this composable's scope and its back stack
            // entry.
            HomeDestination(sidebarWrapper, lastFocusedTmdbId, mainViewModel, onFocusRestoreChanged, onFocusedIdChanged, navController)(this, it)
        }
        composable(CinemaRoute.Movies.route) {
            CinemaDestination(sidebarWrapper, lastFocusedTmdbId, mainViewModel, onFocusRestoreChanged, onFocusedIdChanged, navController)(this, it)
        }
        composable(CinemaRoute.Tv.route) {
            sidebarWrapper { modifier ->
                TvTabContent(lastFocusedTmdbId, mainViewModel, onFocusRestoreChanged, onFocusedIdChanged, navController)(modifier)
            }
        }
        composable(CinemaRoute.Settings.route) {
            sidebarWrapper { modifier ->
                Box(modifier) {
                    // Back pops one entry, returning to whatever route opened Settings.
                    SettingsScreen(
                        onBack = { navController.popBackStack() },
                        onFocusRestore = onFocusRestoreChanged,
                    )
                }
            }
        }
        // If the arguments bundle is null, tmdbId falls back to 0 and mediaType to "movie". This
        // screen is not wrapped in the sidebar.
        composable(
            CinemaRoute.Details.route,
            arguments = listOf(
                navArgument("tmdbId") { type = NavType.IntType },
                navArgument("mediaType") { type = NavType.StringType },
            ),
        ) { entry ->
            DetailsScreen(
                tmdbId = entry.arguments?.getInt("tmdbId") ?: 0,
                mediaType = entry.arguments?.getString("mediaType") ?: "movie",
                navController = navController,
            )
        }
        composable(CinemaRoute.Search.route) {
            // Search is the only destination given onSidebarToggle and the active tab's
            // FocusRequester.
            SearchDestination(
                sidebarWrapper, lastFocusedTmdbId, onSidebarToggle, onFocusRestoreChanged,
                activeSidebarTabFr, onFocusedIdChanged, navController,
            )(this, it)
        }
    }
}
