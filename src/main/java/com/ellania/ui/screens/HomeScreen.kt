/*
 * Builds the TV home screen in Compose: a cross-fading hero slider over an ambient backdrop,
 * followed by horizontally scrolling poster rows, all in one vertical LazyColumn. While the hero
 * list is empty a shimmer skeleton is shown, and the settings tab shows its own screen. HomeScreen
 * collects row and hero lists from MainViewModel, picks those for the current tab, and passes them
 * to HeroSlider and ContentRow. Focus is shared through FocusRequesters that HomeScreen owns (the
 * Play button's and one per row) and through lastFocusedLazyIndex, which rows update when a card
 * gains focus. Several LaunchedEffects use that index to scroll back and request focus after a tab
 * switch, a restoration id or a caller's restore call, and they retry because requestFocus throws
 * before its requester is attached.
 */
package com.ellania.ui.screens

import android.util.Log
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.QualityPreference
import com.ellania.model.Movie
import com.ellania.network.ApiClient
import com.ellania.ui.components.PosterCard
import com.ellania.ui.theme.CinemaColors
import com.ellania.ui.theme.cinemaTvFocusSoft
import com.ellania.viewmodel.HomeRow
import com.ellania.viewmodel.HomeTab
import com.ellania.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * Cross-fades the backdrop of the view model's ambient movie, falling back to [fallback].
 */
@Composable
private fun AmbientBackdrop(
    viewModel: MainViewModel,
    fallback: Movie?,
) {
    // Non-null values from the view model win, so the fallback (the first hero item) only shows
    // until the view model publishes a movie.
    val ambient by viewModel.ambientBackdrop.collectAsState()
    val shown = ambient ?: fallback
    val path = shown?.backdropPath
    // The crossfade is keyed on the path string, not the movie, so two movies sharing a backdrop
    // swap without a fade, and a null path fades to nothing.
    Crossfade(
        targetState = path,
        animationSpec = tween(450),
        label   = "ambientBackdrop",
    ) { backdrop ->
        if (backdrop != null) {
            AsyncImage(
                model = "${ApiClient.IMAGE_BASE_URL}t/p/w1280$backdrop",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Renders a titled LazyRow of PosterCards. Each focused card reports three things upward: the row
 * position through onItemFocused, the movie through onMovieFocused, and, when its id equals
 * focusRestorationId, a completion through onFocusRestored. HomeScreen uses the first to record
 * which row had focus and the last to stop treating that id as the restoration target.
 */
@Composable
internal fun ContentRow(
    title: String,
    movies: List<Movie>,
    onClick: (Movie) -> Unit,
    focusRestorationId: Int = -1,
    /** Incremented by HomeScreen once a restoration scroll has settled. */
    restorationTrigger: Int = 0,
    rowRequester: FocusRequester? = null,
    onItemFocused: (Int, FocusRequester) -> Unit = { _, _ -> },
    onMovieFocused: (Movie) -> Unit = {},
    onFocusRestored: () -> Unit = {},
) {
    // An empty row emits nothing, not even its title, so any rowRequester passed in stays
    // unattached and a requestFocus on it from HomeScreen throws into that screen's
    // catch-and-retry paths.
    if (movies.isEmpty()) return

    val firstCardFr = remember { FocusRequester() }

    // Handed along with each focus report; it starts as the first card's requester.
    var lastFocusedCardFr by remember { mutableStateOf(firstCardFr) }

    // Held only while this row stays composed; a row scrolled out of the LazyColumn and disposed
    // starts again at its first card.
    val listState = rememberLazyListState()
    val scope     = rememberCoroutineScope()
    val view      = LocalView.current

    Column(
        modifier = Modifier
            .padding(start = 48.dp),
    ) {
        Text(
            text     = title,
            color    = CinemaColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        // The optional requester sits ahead of focusGroup, so HomeScreen can aim focus at the row
        // as a whole rather than at a chosen card.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (rowRequester != null)
                    Modifier.focusRequester(rowRequester)
                else Modifier)
                .focusGroup()
                .focusProperties { },
            state = listState,
            contentPadding = PaddingValues(end = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id keeps each card's state attached to its movie when the list changes;
            // indexOf gives the position of the first equal movie in the list.
            items(movies, key = { it.id }) { movie ->
                val cardIndex = movies.indexOf(movie)
                // Every card receives the same trigger value, and only the card whose id equals
                // focusRestorationId gets isFocused true, so bumping the trigger only concerns
                // that one card.
                PosterCard(
                    movie   = movie,
                    onClick = { onClick(movie) },
                    onFocused = {
                        onItemFocused(cardIndex, lastFocusedCardFr)
                        onMovieFocused(movie)
                        if (movie.id == focusRestorationId) onFocusRestored()
                    },
                    isFocused = movie.id == focusRestorationId,
                    focusTrigger = restorationTrigger,
                )
            }
        }
    }
}

/**
 * Pill-shaped hero action. Focus fills it red and drops the faint white outline. Being active or
 * focused raises alpha from 0.75 to 1 over 120 ms and bolds the label, so the active button stays
 * prominent even after focus leaves it.
 */
@Composable
private fun HeroButton(
    label: String,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusGained: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    val alpha by animateFloatAsState(
        targetValue = if (isActive || isFocused) 1f else 0.75f,
        animationSpec = tween(120),
        label = "heroButtonAlpha",
    )
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .background(if (isFocused) Color(0xFFFF0000) else Color.Transparent)
            .then(
                if (!isFocused)
                    Modifier.border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(26.dp))
                else Modifier
            )
            .focusRequester(focusRequester)
            .onFocusChanged { fs ->
                isFocused = fs.isFocused
                // Only gaining focus is forwarded; losing it just clears the local flag.
                if (fs.isFocused) {
                    Log.d("CinemaFocus", "Hero focused: $label")
                    onFocusGained()
                }
            }
            .cinemaTvFocusSoft(onClick)
            .padding(horizontal = 32.dp, vertical = 12.dp)
            .alpha(alpha),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = if (isActive || isFocused) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Shows a 380 dp hero whose slide index drives three things together: the crossfaded artwork and
 * text, the page dots, and which movie Play opens. The outer Box is a focus group with
 * focusRestorer, so focus re-entering the hero goes back to the child that last held it. Its
 * onFocusChanged sees hasFocus for any focused descendant and asks the enclosing scroller to bring
 * the whole hero into view.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun HeroSlider(
    items: List<Movie>,
    playFocusRequester: FocusRequester,
    watchlistFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester?,
    onPlay: (Movie) -> Unit,
    onWatchlist: (Movie) -> Unit,
    onSlotFocused: (String) -> Unit,
) {
    // The placeholder keeps playFocusRequester attached to a focusable node, so requests made
    // while there are no items still have a target.
    if (items.isEmpty()) {
        // Placeholder that still carries the play focus requester while there are no items
        Box(
            Modifier
                .fillMaxWidth()
                .height(380.dp)
                .background(CinemaColors.cardSurface)
                .focusRequester(playFocusRequester)
                .focusable(),
        )
        return
    }
    // Not keyed on items, so a new list (for example after a tab switch) keeps the old index; the
    // getOrElse lookups below cover an index past the end.
    var index by remember { mutableIntStateOf(0) }
    // The slides advance on their own, one every 8 seconds, back to the first after the last.
    LaunchedEffect(items.size) {
        // Keyed on the list size, so the loop is cancelled and restarted with a fresh 8 s wait
        // whenever the count changes or the hero leaves composition. For example, with 3 items the
        // index goes 0, 1, 2, then wraps to 0.
        while (true) {
            delay(8_000)
            index = (index + 1) % items.size
        }
    }
    // Drives isActive on the Play button, keeping it at full alpha and bold while focus is
    // elsewhere in the hero.
    var activeSlot by remember { mutableStateOf("play") }
    // Whether focus is anywhere inside the hero
    var heroHasFocus by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // If the list shrank under a stale index, for example index 4 with 3 items, the first item is
    // shown until the next tick sets (4 + 1) % 3 = 2.
    val currentMovie   = items.getOrElse(index) { items[0] }
    // Brings the hero into view when it gains focus
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // onFocusChanged sits outside focusRestorer and focusGroup, so it observes the whole group;
    // without the bringIntoView call only the focused button might scroll into view, leaving the
    // artwork cut off.
    Box(
        Modifier
            .fillMaxWidth()
            .height(380.dp)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                heroHasFocus = state.hasFocus
                if (state.hasFocus) {
                    coroutineScope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }
            .focusRestorer()
            .focusProperties { }
            .focusGroup(),
    ) {
        // During the 500 ms fade the lambda also runs with the previous index, which is why it
        // repeats its own bounds-safe lookup.
        Crossfade(targetState = index, animationSpec = tween(500), label = "heroSlider") { i ->
            val current = items.getOrElse(i) { items[0] }
            val backdrop = current.backdropPath?.let { "${ApiClient.IMAGE_BASE_URL}t/p/w1280$it" }
            // Only the exact value "tv" yields SERIES; any other media type, including null, is
            // labelled MOVIE.
            val type = if (current.mediaType == "tv") "SERIES" else "MOVIE"
            Box(Modifier.fillMaxSize()) {
                // Without a backdrop path only the gradients are drawn over the Box.
                if (backdrop != null) {
                    AsyncImage(
                        model = backdrop,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The left-to-right darkening keeps the white title and overview readable over
                // bright artwork.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                0f   to Color(0xEE000000),
                                0.55f to Color(0x99000000),
                                1f   to Color.Transparent,
                            )
                        )
                )
                // The bottom fades into the screen background so the hero blends into the first
                // content row below it.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f    to Color.Transparent,
                                0.65f to Color(0x44000000),
                                1f    to CinemaColors.background,
                            )
                        )
                )
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 48.dp, vertical = 32.dp),
                ) {
                    Text(
                        type,
                        color = CinemaColors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 3.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        current.title,
                        color = Color.White,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 48.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = current.overview ?: "",
                        color = CinemaColors.textSecondary,
                        fontSize = 15.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(0.6f),
                    )
                    Spacer(Modifier.height(12.dp))
                    // The rating block appears only for a positive average. For example, 6.84 is
                    // shown as "6.8 / 10"; format uses the default locale, so the decimal
                    // separator follows the device.
                    if (current.voteAverage > 0) {
                        Row(
                            verticalAlignment   = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Box(
                                Modifier
                                    .background(Color(0xFFF5C518), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                            ) {
                                Text("IMDb", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "${"%.1f".format(current.voteAverage)} / 10",
                                color      = Color.White,
                                fontSize   = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.height(18.dp))
                    }
                    // The text column and the button row share the same bottom-start alignment and
                    // padding, so this 44 dp gap lifts the text clear of the buttons drawn on top.
                    Spacer(Modifier.height(44.dp))
                }
            }
        }
        // The buttons live outside the Crossfade, so the focused Play button is not torn down and
        // recreated on every slide change.
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 48.dp, vertical = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The click reads currentMovie, so Play opens whichever slide is showing when it is
            // pressed.
            HeroButton(
                label         = "▶  Play",
                isActive      = activeSlot == "play",
                focusRequester = playFocusRequester,
                onFocusGained = { activeSlot = "play"; onSlotFocused("play") },
                onClick       = { onPlay(currentMovie) },
                modifier      = Modifier.focusProperties { },
            )
        }
        // Dots appear only with two or more slides; the current one is larger (10 dp against 6 dp)
        // and fully opaque.
        if (items.size > 1) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                repeat(items.size) { i ->
                    Box(
                        Modifier
                            .size(if (i == index) 10.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (i == index) Color.White
                                else Color.White.copy(alpha = 0.45f),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Top-level home screen for a tab. focusRestorationId above zero asks for focus to return to that
 * movie's card. onFocusRestore, when given, receives a function the caller can invoke later to
 * scroll back to the last focused hero or row and focus it.
 */
@Composable
fun HomeScreen(
    tab: HomeTab = HomeTab.MOVIES,
    focusRestorationId: Int = -1,
    onMovieClick: (Movie) -> Unit = {},
    viewModel: MainViewModel = viewModel(),
    onFocusRestore: ((() -> Unit) -> Unit)? = null,
) {
    val movieRows      by viewModel.movieRows.collectAsState()
    val tvRows         by viewModel.tvRows.collectAsState()
    val movieHeroItems by viewModel.movieHeroItems.collectAsState()
    val tvHeroItems    by viewModel.tvHeroItems.collectAsState()
    val gapFillLock = remember { AtomicLong(0L) }

    val context = LocalContext.current
    val listState  = rememberLazyListState()
    val scope      = rememberCoroutineScope()
    val view       = LocalView.current

    // remember keeps the same Flow across recompositions, so collectAsState does not resubscribe
    // each time; ASK is the value until the first emission.
    val preferredQuality = remember { AppPreferences.getPreferredQuality(context) }
        .collectAsState(initial = QualityPreference.ASK)

    // Shared FocusRequesters for the hero buttons (passed to HeroSlider)
    val playFocusRequester = remember { FocusRequester() }
    val watchlistFocusRequester = remember { FocusRequester() }
    var lastHeroSlot by remember { mutableStateOf("play") }

    // Last focused LazyColumn index (0 = hero, n = row n - 1)
    var lastFocusedLazyIndex by rememberSaveable { mutableIntStateOf(0) }

    // The settings tab has no rows, so no row requesters are created for it.
    val rows: List<HomeRow> = when (tab) {
        HomeTab.MOVIES   -> movieRows
        HomeTab.TV       -> tvRows
        HomeTab.SETTINGS -> emptyList()
    }
    // One FocusRequester per content row
    val rowRequesters = remember(rows.size) { List(rows.size) { FocusRequester() } }

    val heroItems: List<Movie> = when (tab) {
        HomeTab.MOVIES   -> movieHeroItems
        HomeTab.TV       -> tvHeroItems
        HomeTab.SETTINGS -> emptyList()
    }

    // Content counts as loading while the hero list is empty.
    val isContentLoading = heroItems.isEmpty()

    // Once content is shown, focus the Play button, retrying while it attaches.
    LaunchedEffect(isContentLoading) {
        if (!isContentLoading) {
            // Up to six tries, the first after 50 ms and the rest 100 ms apart (at most 550 ms),
            // stopping at the first request that does not throw. This targets Play even when the
            // tab effect below later moves focus to a saved row.
            repeat(6) { attempt ->
                delay(if (attempt == 0) 50L else 100L)
                try { playFocusRequester.requestFocus(); return@LaunchedEffect } catch (e: Exception) {}
            }
        }
    }

    // Set once a row reports that its focus has been restored.
    var focusRestored by remember { mutableStateOf(false) }

    // Incremented after a restoration scroll has settled.
    var restorationTrigger by remember { mutableStateOf(0) }

    // Once a card confirms restoration, -1 goes to every row so that id is no longer treated as
    // the target when its card regains focus.
    val effectiveFocusRestorationId = if (focusRestored) -1 else focusRestorationId

    // Runs on first composition and on every tab switch; when a restoration is pending the list is
    // left where the restoration effect will scroll it.
    LaunchedEffect(tab) {
        Log.d("CinemaFocus", "HomeScreen: Tab changed to $tab")
        if (focusRestorationId <= 0) {
            listState.scrollToItem(0)
        }
    }

    // Scroll to the last focused item and focus it; fall back to the Play button.
    LaunchedEffect(tab) {
        // The longer wait when restoring lets the restoration effect below (scroll, 100 ms,
        // trigger bump) run and possibly set focusRestored first.
        delay(if (focusRestorationId > 0) 600L else 300L)
        if (focusRestored) return@LaunchedEffect
        // Index 0 means the Play button and index n means rowRequesters[n - 1]; for example 3
        // targets the third row, and an index past the current rows falls back to Play.
        val targetIndex = lastFocusedLazyIndex
        try {
            listState.scrollToItem(targetIndex.coerceAtLeast(0))
        } catch (e: Exception) {}
        delay(80L)
        var focused = false
        var attempt = 0
        // focused becomes true only when a request does not throw; up to 5 tries are made 200 ms
        // apart.
        while (!focused && attempt < 5) {
            try {
                if (targetIndex == 0) {
                    playFocusRequester.requestFocus()
                } else {
                    rowRequesters.getOrNull(targetIndex - 1)?.requestFocus()
                        ?: playFocusRequester.requestFocus()
                }
                focused = true
            } catch (e: Exception) {
                delay(200L)
                attempt++
            }
        }
        if (focused) return@LaunchedEffect
        // The fallback scrolls to the top and retries Play up to 5 times, 150 ms apart.
        try {
            listState.scrollToItem(0)
        } catch (e: Exception) {}
        delay(80L)
        var retry = 0
        while (retry < 5) {
            try {
                playFocusRequester.requestFocus()
                break
            } catch (e: Exception) {
                delay(150L)
                retry++
            }
        }
    }

    // Each new id clears focusRestored so it is honoured; ids of zero or below mean no restoration
    // is requested.
    LaunchedEffect(focusRestorationId) {
        focusRestored = false
        if (focusRestorationId <= 0) return@LaunchedEffect

        try {
            listState.scrollToItem(maxOf(lastFocusedLazyIndex, 0))
        } catch (e: Exception) {}
        delay(100L)
        // The bump reaches every card through restorationTrigger, after the 100 ms pause that lets
        // the scrolled rows lay out.
        restorationTrigger++
    }

    // Hands the caller a callback that scrolls back to the last focused item and focuses it.
    LaunchedEffect(playFocusRequester, rowRequesters, lastFocusedLazyIndex) {
        // Re-run when the requesters or the saved index change, so the caller always holds a
        // callback tied to the current row requesters. The work runs in this screen's scope, so it
        // is cancelled when the screen leaves composition, and failures are swallowed.
        onFocusRestore?.invoke {
            scope.launch {
                try {
                    listState.scrollToItem(lastFocusedLazyIndex.coerceAtLeast(0))
                    if (lastFocusedLazyIndex == 0) {
                        playFocusRequester.requestFocus()
                    } else {
                        (rowRequesters.getOrNull(lastFocusedLazyIndex - 1) ?: playFocusRequester).requestFocus()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    // Exactly one of three bodies shows: settings, the shimmer while heroItems is empty, or the
    // backdrop plus the scrolling content.
    Box(
        Modifier
            .fillMaxSize()
            .background(CinemaColors.background),
    ) {
        // Settings has its own layout instead of the scrolling home content.
        if (tab == HomeTab.SETTINGS) {
            SettingsScreen()
        } else if (isContentLoading) {
            HomeShimmer()
        } else {
            // Drawn before the LazyColumn, so it stays behind everything that scrolls.
            AmbientBackdrop(viewModel, heroItems.firstOrNull())
            LazyColumn(
                state    = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .focusProperties { },
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // The hero is lazy index 0, rows take indices 1 to n and the spacer comes last;
                // the index mapping used by all the focus effects depends on this order.
                item {
                    HeroSlider(
                        items          = heroItems,
                        playFocusRequester = playFocusRequester,
                        watchlistFocusRequester = watchlistFocusRequester,
                        sidebarFocusRequester   = watchlistFocusRequester,
                        onPlay         = onMovieClick,
                        onWatchlist    = onMovieClick,
                        onSlotFocused  = { lastHeroSlot = it },
                    )
                }
                // Row position i matches the index into rowRequesters, so row i's requester is
                // rowRequesters[i].
                rows.forEachIndexed { i, row ->
                    item(key = row.title) {
                        ContentRow(
                            title                   = row.title,
                            movies                  = row.items,
                            onClick                 = remember(row, onMovieClick) {
                                // Remembered per row and click callback; the preference is passed
                                // as its State object rather than its current value, so a
                                // preference change does not rebuild the handler.
                                RowMovieClickHandler(row, context, onMovieClick, preferredQuality)
                            },
                            focusRestorationId      = effectiveFocusRestorationId,
                            restorationTrigger      = restorationTrigger,
                            rowRequester            = rowRequesters.getOrNull(i),
                            // Lazy index 0 is the hero, so row i sits at i + 1.
                            onItemFocused           = { _, _ ->
                                lastFocusedLazyIndex = i + 1
                            },
                            onMovieFocused          = remember(viewModel) { ItemFocusHandler(viewModel) },
                            onFocusRestored         = { focusRestored = true },
                        )
                    }
                }
                item {
                    // Trailing space lets the last row scroll clear of the bottom edge.
                    Spacer(Modifier.height(48.dp))
                }
            }
        }
    }
}

/**
 * Shimmer skeleton for the home screen while content loads.
 * Mimics the real layout: fading backdrop strip + text skeleton + 3 shelves of cards.
 */
@Composable
private fun HomeShimmer() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF181818)),
    ) {
        // Simulated backdrop area
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp),
        ) {
            // The whole strip shimmers, then a gradient fades its lower 120 dp into the column
            // background.
            ShimmerBox(Modifier.fillMaxSize())
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .align(Alignment.BottomStart)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xFF181818)),
                        ),
                    ),
            )
            // Simulated title
            ShimmerBox(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 48.dp, bottom = 48.dp)
                    .width(240.dp)
                    .height(28.dp),
            )
            // Simulated hero buttons
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 48.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ShimmerBox(Modifier.width(120.dp).height(40.dp))
                ShimmerBox(Modifier.width(120.dp).height(40.dp))
            }
        }
        // Simulated content shelves
        Spacer(Modifier.height(32.dp))
        // Each shelf is a title bar plus seven 140 x 210 dp cards; with 14 dp gaps that is 7 × 140
        // + 6 × 14 = 1064 dp after the 48 dp inset, and the non-scrolling Row clips whatever
        // exceeds the screen width.
        repeat(3) {
            ShimmerBox(Modifier.padding(start = 48.dp).width(180.dp).height(18.dp))
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.padding(start = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                repeat(7) {
                    ShimmerBox(Modifier.width(140.dp).height(210.dp))
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Each box owns its own infinite transition, so every box animates on its own clock from the
 * moment it enters composition. The offsets are draw-scope pixels in the box's own coordinates,
 * not dp. A 600 px highlight band starts fully left of the box and travels 2400 px in 1200 ms,
 * then restarts. On a 280 px wide card the band crosses the card early in each cycle and is off
 * the card for the rest.
 */
@Composable
internal fun ShimmerBox(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val offsetX by transition.animateFloat(
        initialValue = -600f,
        targetValue  = 1800f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerOffset",
    )
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF242424))
            .drawWithContent {
                // The grey fill is drawn first and the band on top of it; the earlier clip keeps
                // the band inside the rounded corners.
                drawContent()
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x33FFFFFF),
                            Color.Transparent,
                        ),
                        startX = offsetX,
                        endX   = offsetX + 600f,
                    ),
                )
            },
    )
}
