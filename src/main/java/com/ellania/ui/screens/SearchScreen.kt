/*
 * Builds a search screen that switches between two views on the view model's selectedGenre. When
 * no genre is selected, it shows a search bar above either a grid of genre tiles or the search
 * results; when one is, it shows that genre's movies in rows of five. The typed query is pushed
 * into the search view model, and the results are read back as rows. Focus is tracked through
 * shared FocusRequester states: the last focused item is handed to the parent as a restore
 * callback, and the search field takes focus first unless a genre was picked before. The genre
 * view loads its data through its own view model, focuses its first item once, and asks for more
 * pages as the list scrolls.
 */
package com.ellania.ui.screens

import android.util.Log
import android.view.SoundEffectConstants
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellania.model.Movie
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// ═════════════════════════════════════════════════════════════════════════════
// SearchScreen.kt  — search bar + genre browse catalog
// ═════════════════════════════════════════════════════════════════════════════

val CINEMA_GENRES = listOf(
    GenreItem("Action", "28", Color(0xFFE53935)),
    GenreItem("Action & Adventure", "28", Color(0xFF9575CD)),
    GenreItem("Adventure", "12", Color(0xFF3F51B5)),
    GenreItem("Animation", "16", Color(0xFFE91E8C)),
    GenreItem("Comedy", "35", Color(0xFFE67E22)),
    GenreItem("Crime", "80", Color(0xFF43A047)),
    GenreItem("Documentary", "99", Color(0xFF1565C0)),
    GenreItem("Drama", "18", Color(0xFFE91E63)),
    GenreItem("Family", "10751", Color(0xFFAB85D0)),
    GenreItem("Fantasy", "14", Color(0xFFD84315)),
    GenreItem("History", "36", Color(0xFFE64A19)),
    GenreItem("Horror", "27", Color(0xFF757575)),
    GenreItem("Music", "10402", Color(0xFF29B6F6)),
    GenreItem("Mystery", "9648", Color(0xFF1B8A6B)),
    GenreItem("Romance", "10749", Color(0xFFEC407A)),
    GenreItem("Science Fiction", "878", Color(0xFF0288D1)),
    GenreItem("Thriller", "53", Color(0xFF5D4037)),
    GenreItem("War", "10752", Color(0xFF546E7A)),
    GenreItem("Western", "37", Color(0xFF8D6E63)),
)

// Columns in the genre movie grid
private const val GENRE_COLUMNS = 5

// ═════════════════════════════════════════════════════════════════════════════
// Root composable
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun SearchScreen(
    focusRestorationId: Int = -1,
    onMovieClick: (Movie) -> Unit = {},
    onBack: () -> Unit = {},
    onSidebarToggle: (Boolean) -> Unit = {},
    onFocusRestore: (restore: () -> Unit) -> Unit = {},
    sidebarFocusRequester: FocusRequester? = null,
    vm: SearchViewModel = viewModel(),
    genreVm: GenreMoviesViewModel = viewModel(),
) {
    // null means the search/browse view is shown; any GenreItem swaps in that genre's movie view.
    val selectedGenre by vm.selectedGenre.collectAsState()
    // -1 means no genre has been picked. Held here, as the browse view leaves the composition while
    // a genre is open, so Back from the genre still finds the tile that was picked.
    val lastSelectedGenreIndexState = rememberSaveable { mutableStateOf(-1) }

    // Back from genre view → return to search
    BackHandler(enabled = selectedGenre != null) {
        // Clearing the genre recomposes into the browse view. The handler is enabled only while a
        // genre is open, so otherwise Back falls through to the handlers inside the browse view or
        // further out.
        vm.selectedGenre.value = null
    }

    // Sidebar visible only on the browse view
    LaunchedEffect(selectedGenre) {
        // Runs on first composition and on every change of selectedGenre. Entering with no genre
        // shows the sidebar; opening a genre hides it.
        onSidebarToggle(selectedGenre == null)
    }

    // The delegated property is copied into a local val so the null check below can smart-cast it.
    val genre = selectedGenre
    if (genre != null) {
        // The genre view's own back action also clears selectedGenre, so both Back and this
        // callback lead to the same browse view.
        GenreMoviesView(
            genre = genre,
            mediaType = "movie",
            genreVm = genreVm,
            focusRestorationId = focusRestorationId,
            onMovieClick = onMovieClick,
            onBack = { vm.selectedGenre.value = null },
        )
    } else {
        // Picking a tile sets selectedGenre, which removes this view from the composition and
        // composes GenreMoviesView in its place.
        SearchAndBrowseView(
            vm = vm,
            focusRestorationId = focusRestorationId,
            onMovieClick = onMovieClick,
            onBack = onBack,
            onGenreSelected = { vm.selectedGenre.value = it },
            onFocusRestore = onFocusRestore,
            sidebarFocusRequester = sidebarFocusRequester,
            lastSelectedGenreIndexState = lastSelectedGenreIndexState,
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// Search + Browse view
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun SearchAndBrowseView(
    vm: SearchViewModel,
    focusRestorationId: Int,
    onMovieClick: (Movie) -> Unit,
    onBack: () -> Unit,
    onGenreSelected: (GenreItem) -> Unit,
    onFocusRestore: (restore: () -> Unit) -> Unit = {},
    sidebarFocusRequester: FocusRequester? = null,
    lastSelectedGenreIndexState: MutableState<Int>,
) {
    val results by vm.results.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    // The query, like the other states below, is passed down as the State object rather than its
    // value, so child composables can both read and write it.
    val localQueryState = rememberSaveable { mutableStateOf("") }
    var localQuery by localQueryState
    // searchFocused and keyboardEnabled use plain remember, so unlike the query they start false
    // again whenever this view is composed anew.
    val searchFocusedState = remember { mutableStateOf(false) }
    var searchFocused by searchFocusedState
    val keyboardEnabledState = remember { mutableStateOf(false) }
    var keyboardEnabled by keyboardEnabledState
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // EditText ref so we can call requestFocus() on resume
    val editTextRef = remember { mutableStateOf<EditText?>(null) }

    // Runs on every recomposition of this view, not only on query changes.
    Log.d("SearchDiag", "SearchAndBrowseView: query='$localQuery', results=${results.size}")

    // PRIMARY FocusRequester — attached to the search bar Box (top of list)
    val searchBarFocusRequester = remember { FocusRequester() }

    // PRIMARY FocusRequester for the first element
    val firstGridItemFocusRequester = remember { FocusRequester() }

    // Both the result grid and the genre grid use this width, so a row of either holds up to 5
    // items.
    val columnCount = GENRE_COLUMNS

    // Search results replace the genre grid once the query has at least 2 chars
    val showSearchResults = localQuery.length >= 2

    // ── Focus restoration ──────────────────────────────────────────────────────
    //   restorationTrigger — counter bumped after a restoration request; read by
    //                        the search result rows.
    //   focusRestored      — set once a result row has taken focus, so further
    //                        recompositions no longer force it back.
    val restorationTriggerState = remember { mutableStateOf(0) }
    // Delegated access for this view's own reads and writes; the raw State objects are handed to
    // the result rows.
    var restorationTrigger by restorationTriggerState
    val focusRestoredState = remember { mutableStateOf(false) }
    var focusRestored by focusRestoredState

    // Once focus has been restored, stop passing the restoration id on
    val effectiveFocusRestorationId = if (focusRestored) -1 else focusRestorationId

    // Any value >= 0 suppresses the initial search-bar focus below.
    var lastSelectedGenreIndex by lastSelectedGenreIndexState

    // Track last focused content FocusRequester
    val lastFocusedContentFRState = remember { mutableStateOf<FocusRequester?>(null) }
    // Any row or the search bar writes here when it gains focus; the value re-keys the restore
    // effect below.
    var lastFocusedContentFR by lastFocusedContentFRState

    // Back with a query typed → clear the query first
    BackHandler(enabled = localQuery.isNotEmpty()) {
        // Emptying the query drops it below 2 chars, so the genre grid returns, and this handler
        // disables itself, so the next Back goes elsewhere.
        localQuery = ""
    }

    // Keyed on the query, so the view model sees every edit, including the initial "" on first
    // composition. Typing "a", then "ab", sets vm.query to "a", then "ab".
    LaunchedEffect(localQuery) {
        vm.query.value = localQuery
    }

    // When focusRestorationId changes:
    //  - Reset focusRestored so the rows can evaluate again.
    //  - After a short delay, increment restorationTrigger to force
    //    recomposition of the search result rows (they read it).
    LaunchedEffect(focusRestorationId) {
        // The reset runs for every id, including -1 and 0, so effectiveFocusRestorationId passes
        // the new id on to the rows again.
        focusRestored = false
        // Only positive ids bump the trigger. With an id of 42: focusRestored becomes false, and
        // after 100 ms restorationTrigger goes from 0 to 1.
        if (focusRestorationId > 0) {
            delay(100) // minimal delay for composition to settle
            restorationTrigger += 1
        }
    }

    // Hand the parent a callback that moves focus back to the last focused
    // content item, falling back to the search bar.
    LaunchedEffect(lastFocusedContentFR) {
        // The requester is captured when the effect launches. A fresh callback is handed to the
        // parent every time lastFocusedContentFR changes, so the parent always holds the latest
        // one.
        val fr = lastFocusedContentFR
        onFocusRestore restore@{
            // Identity check. When the search bar was last focused, the Android EditText is asked
            // for focus directly instead of the Compose requester.
            if (fr === searchBarFocusRequester) {
                val et = editTextRef.value
                if (et != null) { et.requestFocus(); return@restore }
            }

            // Does nothing when no item has been focused yet, because fr is null.
            try {
                fr?.requestFocus()
            } catch (e: Exception) {
                // Fallback
                scope.launch {
                    // Fallback order: the EditText first, then the search bar requester. A failure
                    // of the second is ignored.
                    val et = editTextRef.value
                    if (et != null) { et.requestFocus(); return@launch }
                    try { searchBarFocusRequester.requestFocus() } catch (_: Exception) {}
                }
            }
        }
    }

    // Focus the search field on first appearance unless a genre was selected before
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time this view enters the composition. A recorded
        // genre index skips it, so returning from a genre does not pull focus to the search field.
        if (lastSelectedGenreIndex >= 0) return@LaunchedEffect
        // Gives the composition time to attach the EditText, so editTextRef is likely set when it
        // is read.
        delay(300)
        val et = editTextRef.value
        if (et != null) {
            et.requestFocus()
        } else {
            try { searchBarFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // List order: title, search bar, then either the result rows or the genre rows. The search bar
    // is always item 0 or 1, which the scroll-to-0 below relies on.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(CinemaColors.background),
        state = listState,
        contentPadding = PaddingValues(horizontal = 40.dp, vertical = 36.dp),
    ) {
        item(key = "title") {
            Text(
                text = "Search",
                color = CinemaColors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }

        item(key = "searchbar") {
            // The Box itself is not focusable, but its requester and hasFocus let it react when
            // the input inside it holds focus.
            Box(
                modifier = Modifier
                    .focusRequester(searchBarFocusRequester)
                    .focusable(false)
                    .onFocusChanged {
                        // hasFocus is true while any child, such as the input, is focused. Gaining
                        // focus records the bar as the last focused item and scrolls the title
                        // back into view.
                        if (it.hasFocus) {
                            lastFocusedContentFR = searchBarFocusRequester
                            scope.launch { listState.animateScrollToItem(0) }
                        }
                    }
                    .fillMaxWidth(0.5f)
                    .height(50.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(if (searchFocused) Color.White.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.08f))
                    .then(
                        if (searchFocused)
                            Modifier.border(2.dp, CinemaColors.glassBorderFocused, RoundedCornerShape(28.dp))
                        else Modifier
                    )
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = TvIcons.Search,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontFamily = TvIcons.IconFont,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    // Gets the same shared State objects and requesters as the grids, so it can
                    // move focus to the first grid item or the sidebar and update the query.
                    SearchBarInput(
                        localQuery = localQueryState,
                        searchFocused = searchFocusedState,
                        keyboardEnabled = keyboardEnabledState,
                        editTextRef = editTextRef,
                        searchBarFocusRequester = searchBarFocusRequester,
                        sidebarFocusRequester = sidebarFocusRequester,
                        firstGridItemFocusRequester = firstGridItemFocusRequester,
                        scope = scope,
                        listState = listState,
                        lastFocusedContentFR = lastFocusedContentFRState,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // Keyboard toggle button
                    Box(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (keyboardEnabled) Color.White.copy(alpha = 0.2f) else Color.Transparent)
                            .padding(6.dp)
                            .clickable { keyboardEnabled = !keyboardEnabled },
                    ) {
                        // The glyph and the box background both follow keyboardEnabled, which the
                        // click above flips.
                        Text(
                            text = "⌨",
                            color = if (keyboardEnabled) Color.White else Color.White.copy(alpha = 0.5f),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }

        // Results replace the genres only from 2 chars on: "a" still shows the genre grid, while
        // "ab" shows the results or the empty state.
        if (showSearchResults) {
            // 12 results become rows of 5, 5 and 2.
            val resultRows = results.chunked(columnCount)
            // No results at all yields a single SearchEmpty item, which receives isLoading to tell
            // a pending search from one with no matches.
            if (resultRows.isEmpty()) {
                item(key = "search_empty") { SearchEmpty(isLoading = isLoading, localQuery = localQuery) }
            } else {
                // Rows are keyed by their index, so when the results change, the row at an index
                // keeps its key but gets new content.
                itemsIndexed(resultRows, key = { index, _ -> index }) { rowIndex, _ ->
                    SearchResultRow(
                        rowIndex = rowIndex,
                        rows = resultRows,
                        columnCount = columnCount,
                        focusRestorationId = effectiveFocusRestorationId,
                        firstGridItemFocusRequester = firstGridItemFocusRequester,
                        sidebarFocusRequester = sidebarFocusRequester,
                        onMovieClick = onMovieClick,
                        lastFocusedContentFR = lastFocusedContentFRState,
                        restorationTrigger = restorationTriggerState,
                        focusRestored = focusRestoredState,
                        searchBarFocusRequester = searchBarFocusRequester,
                    )
                }
            }
        } else {
            // The 19 genres become 4 rows: 5, 5, 5 and 4.
            val genreRows = CINEMA_GENRES.chunked(columnCount)
            itemsIndexed(genreRows, key = { index, _ -> index }) { rowIndex, genres ->
                GenreRow(
                    rows = genreRows,
                    rowIndex = rowIndex,
                    columnCount = columnCount,
                    lastSelectedGenreIndex = lastSelectedGenreIndexState,
                    lastFocusedContentFR = lastFocusedContentFRState,
                    onGenreSelected = onGenreSelected,
                    firstGridItemFocusRequester = firstGridItemFocusRequester,
                    searchBarFocusRequester = searchBarFocusRequester,
                    sidebarFocusRequester = sidebarFocusRequester,
                )
            }
        }
    }
}

// ── Genre section ──────────────────────────────────────────────────────────────

@Composable
fun GenreTile(
    genre: GenreItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    sidebarFocusRequester: FocusRequester? = null,
) {
    // Each tile keeps its own focus flag, which drives its alpha and its white border.
    var isFocused by remember { mutableStateOf(false) }
    val view = LocalView.current
    // `onFocusChanged` sits before `focusable()` so it observes that node's focus. A navigation
    // sound plays on every focus gain, and pressing left jumps to the sidebar when one is given
    // (set before `focusable()`, so it is that node's property).
    Box(
        modifier = modifier
            .height(100.dp)
            .onFocusChanged { isFocused = it.isFocused; if (it.isFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT) }
            .then(if (sidebarFocusRequester != null) Modifier.focusProperties { left = sidebarFocusRequester } else Modifier)
            .focusable()
            .clickable(onClick = onClick)
            .background(
                genre.color.copy(alpha = if (isFocused) 1f else 0.8f),
                RoundedCornerShape(12.dp),
            )
            .border(
                3.dp,
                if (isFocused) Color.White else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = genre.name,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// Media type tab chip
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun MediaTypeTab(
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
) {
    // The focus flag is set by onFocusChanged below and picks the colours.
    var isFocused by remember { mutableStateOf(false) }
    val view = LocalView.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                when {
                    // Focus wins over active, so an active tab that is also focused shows red. The
                    // faint border is drawn only when the tab is neither.
                    isFocused -> Color(0xFFFF0000)
                    isActive -> Color(0xFF333333)
                    else -> Color.Transparent
                }
            )
            .then(if (!isFocused && !isActive) Modifier.border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(20.dp)) else Modifier)
            .onFocusChanged { isFocused = it.isFocused; if (it.isFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT) }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text turns white and bold when the tab is active or focused, and uses the secondary
        // colour otherwise.
        Text(
            label,
            color = if (isActive || isFocused) Color.White else CinemaColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (isActive || isFocused) FontWeight.Bold else FontWeight.Normal,
            letterSpacing = 1.sp,
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// Genre movies view
// ═════════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GenreMoviesView(
    genre: GenreItem,
    mediaType: String,
    genreVm: GenreMoviesViewModel,
    focusRestorationId: Int,
    onMovieClick: (Movie) -> Unit,
    onBack: () -> Unit,
) {
    // The list of movies the genre view model exposes. It is chunked into rows below, and its
    // changes re-run the auto-focus effect.
    val movies by genreVm.movies.collectAsState()
    val isLoading by genreVm.isLoading.collectAsState()
    val listState = rememberLazyListState()
    // Attached to the first movie item through GenreMoviesItemContent; the auto-focus effect
    // requests it.
    val firstItemFocusRequester = remember { FocusRequester() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // Stops later emissions, such as further pages appending movies, from pulling focus back to
    // the first item.
    var hasAttemptedAutoFocus by remember { mutableStateOf(false) }

    Log.d("SearchDiag", "GenreMoviesView: genre='${genre.name}', count=${movies.size}, loading=$isLoading")

    // Re-runs when the genre id or media type changes. The flag is cleared so the new genre's
    // first item can be auto-focused.
    LaunchedEffect(genre.id, mediaType) {
        genreVm.loadGenre(genre.id, mediaType)
        hasAttemptedAutoFocus = false
    }

    // Auto-focus first item after genre movies load.
    LaunchedEffect(movies) {
        // Needs a non-empty list and no earlier successful attempt. The flag is set only after
        // requestFocus returns, so a thrown failure lets the next movies emission try again.
        if (movies.isNotEmpty() && !hasAttemptedAutoFocus) {
            // Waits for the rows to be laid out so the first item's requester is attached before
            // it is asked for focus.
            delay(300)
            try {
                firstItemFocusRequester.requestFocus()
                hasAttemptedAutoFocus = true
                Log.d("SearchDiag", "GenreMoviesView: Auto-focused first item")
            } catch (e: Exception) {
                // The error is only logged; the screen stays usable without the initial focus.
                Log.e("SearchDiag", "GenreMoviesView: Failed to auto-focus", e)
            }
        }
    }

    // Request the next page once the last item scrolls into view
    LaunchedEffect(listState) {
        // Emits the index of the last visible list item, or 0 when none is visible. Index 0 is the
        // header, so movie rows start at index 1. distinctUntilChanged passes only changes to the
        // collector.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(GenreMoviesLoadMore(listState, genreVm))
    }

    // Keyed on Unit, so the body runs once when the genre view enters the composition. The
    // DisposableEffectResult it returns is disposed when the view leaves, that is, when the genre
    // is closed.
    DisposableEffect(Unit) {
        GenreMoviesDisposable(genreVm)
    }

    val columnCount = GENRE_COLUMNS
    // Chunk movies into rows — lazy rows avoid allocating all row Compose slots upfront
    val movieRows = movies.chunked(columnCount)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(CinemaColors.background),
        state = listState,
        contentPadding = PaddingValues(horizontal = 40.dp, vertical = 36.dp),
    ) {
        // Header — always shown
        item(key = "header") {
            // Composed for every loading state, so the title shows before any movies arrive.
            GenreMoviesHeader(
                genre = genre,
                mediaType = mediaType,
                bringIntoViewRequester = bringIntoViewRequester,
                scope = scope,
            )
        }

        when {
            // A first load with nothing yet shows the spinner; an empty list after loading shows
            // the empty state; anything else shows the rows.
            isLoading && movies.isEmpty() -> {
                item(key = "loading") { GenreMoviesLoading() }
            }
            movies.isEmpty() && !isLoading -> {
                item(key = "empty") { GenreMoviesEmpty() }
            }
            else -> {
                // One item per row — Compose only measures/lays out visible rows
                itemsIndexed(movieRows, key = { index, _ -> index }) { rowIdx, _ ->
                    GenreMoviesItemContent(
                        items = movieRows,
                        coroutineScope = scope,
                        listState = listState,
                        columnCount = columnCount,
                        focusRestorationId = focusRestorationId,
                        firstItemFocusRequester = firstItemFocusRequester,
                        onMovieClick = onMovieClick,
                        index = rowIdx,
                    )
                }

                // Paginated: "Loading more…" footer while a page is in flight.
                if (isLoading && movies.isNotEmpty()) {
                    // A page that loads while movies are already shown adds this footer below the
                    // rows instead of replacing them.
                    item(key = "loading_more") { GenreMoviesLoadingMore() }
                }
            }
        }
    }
}
