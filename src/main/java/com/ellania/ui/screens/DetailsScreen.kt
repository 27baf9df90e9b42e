/*
 * Renders one title's details from DetailsViewModel's flows and turns a Play press into a
 * PlayerActivity launch. DetailsScreen collects the view model's state and keeps the per-title
 * choices in state keyed on tmdbId: the season, the episode, and whether the stream list or the
 * quality dialog is showing. It asks the view model to load details whenever the id or media type
 * changes. Play, or an episode row, goes through showChoice, which picks one of three routes by
 * the stored quality preference. Each route ends in startPlayer, which packs the title, resume
 * point, episode and ordered stream data into the intent.
 */
package com.ellania.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.QualityPreference
import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.scraper.QualityTier
import com.ellania.scraper.StreamLink
import com.ellania.ui.PlayerActivity
import com.ellania.ui.components.ActionButton
import com.ellania.ui.components.resolveButtonLabel
import com.ellania.ui.theme.CinemaColors
import com.ellania.ui.theme.cinemaTvFocusSoft
import com.ellania.util.safeInt
import com.ellania.util.safeString
import com.ellania.viewmodel.DetailsViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A title's details: title, facts, genres, overview, resume state, Play with the stream picker, cast
 * and, for a series, its seasons and episodes. Choosing a stream (or, with the ASK preference, a
 * quality tier) starts the player with it first and the other streams after it for failover; with AUTO,
 * Play starts the player at once on the first stream it resolves.
 */
@Composable
fun DetailsScreen(
    tmdbId: Int,
    mediaType: String,
    navController: NavController,
    viewModel: DetailsViewModel = viewModel(),
) {
    val context = LocalContext.current
    val metadata by viewModel.enrichedMetadata.collectAsState()
    val castList by viewModel.castList.collectAsState()
    val seasons by viewModel.seasonInfoList.collectAsState()
    val episodesMap by viewModel.seasonEpisodesMap.collectAsState()
    val streamState by viewModel.streamState.collectAsState()
    val streams by viewModel.liveStreams.collectAsState()
    val resolving by viewModel.isResolvingStreams.collectAsState()
    val resume by viewModel.resumeState.collectAsState()
    // Until the stored preference emits, AUTO is used, so a Play press that early starts the
    // player with no chosen stream.
    val preferred by AppPreferences.getPreferredQuality(context).collectAsState(QualityPreference.AUTO)
    val scrollState = rememberScrollState()
    val playFocusRequester = remember { FocusRequester() }
    // The value -1 means no season is picked yet, and the check further down fills it in once
    // seasons arrive. Keying these on tmdbId resets the choices when another title is shown in the
    // same composition.
    var selectedSeason by remember(tmdbId) { mutableStateOf(-1) }
    var episode by remember(tmdbId) { mutableStateOf<Pair<Int, Int>?>(null) }
    var showStreams by remember(tmdbId) { mutableStateOf(false) }
    var askingQuality by remember(tmdbId) { mutableStateOf(false) }
    // This is not keyed on tmdbId. It stays true from startPlayer until the next ON_RESUME clears
    // it.
    var isLoadingPlayer by remember { mutableStateOf(false) }

    // Runs again only when the id or media type changes. The scroll reset and the Play focus
    // request follow the load call in that order.
    LaunchedEffect(tmdbId, mediaType) {
        viewModel.loadDetails(Movie(id = tmdbId, mediaType = mediaType))
        resetDetailsScroll(scrollState)
        requestPlayFocus(playFocusRequester)
    }
    // Back from the player makes the stream rows choosable again and reads the resume point the player saved.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so one observer is added per owner. The object built from the
    // owner and the observer is the effect's result, and its dispose runs when the effect leaves
    // or the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { isLoadingPlayer = false; viewModel.refreshResumeState(tmdbId) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // This is assigned during composition, so once seasons load, the first season's number becomes
    // the selection; seasons 1 to 5 give 1. A later pick is kept, because the value is then no
    // longer negative.
    if (selectedSeason < 0 && seasons.isNotEmpty()) selectedSeason = seasons.first().number
    // Back pops this destination from the navigation stack.
    BackHandler { navController.popBackStack() }

    // Movies carry title and series carry name. The result is an empty string when neither is
    // present or metadata has not loaded.
    val title = metadata?.get("title").safeString() ?: metadata?.get("name").safeString() ?: ""
    // This is null whenever the resume state is anything other than a WatchHistory.
    val history = resume as? WatchHistory
    // Without a chosen stream (AUTO) the player gets none: it resolves them itself, starts on the first
    // that comes and keeps the later ones for failover.
    val startPlayer: (StreamLink?, QualityTier?) -> Unit = { chosen, tier ->
        isLoadingPlayer = true
        val ordered = chosen?.let { listOf(it) + streams.filter { s -> s != it } }.orEmpty()
        val resumeAt = history?.takeIf { !it.isFinished && it.seasonNumber == episode?.first && it.episodeNumber == episode?.second }
        context.startActivity(Intent(context, PlayerActivity::class.java).apply {
            // With a chosen stream, ordered puts it first and keeps the rest in list order:
            // streams A, B, C with B chosen give B, A, C. With no chosen stream it is empty, and
            // so are the three parallel arrays below.
            putExtra("TITLE", title)
            putExtra("TMDB_ID", tmdbId)
            putExtra("MEDIA_TYPE", mediaType)
            putExtra("POSTER", metadata?.get("poster_path").safeString())
            // Resume applies only to an unfinished history whose season and episode equal the
            // chosen episode; for a movie the episode is null, so it matches only when the
            // history's season and episode are null too. Otherwise playback starts at 0.
            putExtra("START_POSITION", resumeAt?.lastPosition ?: 0L)
            // Movies leave episode null and send no SEASON or EPISODE extras. On the next line an
            // explicit tier wins; otherwise the tier named like the preference is sent, skipping
            // AUTO. A preference with no same-named tier sends no PREFERRED_QUALITY.
            episode?.let { (s, e) -> putExtra("SEASON", s); putExtra("EPISODE", e) }
            (tier ?: QualityTier.entries.firstOrNull { it.name == preferred.name && it != QualityTier.AUTO })?.let { putExtra("PREFERRED_QUALITY", it.name) }
            putExtra("VIDEO_URLS", ordered.map { it.url }.toTypedArray())
            // Names read as source and then quality in brackets, one per stream.
            putExtra("STREAM_NAMES", ordered.map { "${it.source} (${it.quality})" }.toTypedArray())
            // The three arrays are parallel: index i of the URLs, the names and the headers all
            // describe the same stream. Each header map travels as a JSON object string.
            putExtra("STREAM_HEADERS_LIST", ordered.map { JSONObject(it.headers).toString() }.toTypedArray())
        })
    }
    // With the ASK preference the pre-flight dialog asks for a tier, with AUTO the player starts at once;
    // the fixed tiers show the stream list.
    val showChoice: () -> Unit = {
        when (preferred) {
            // ASK opens the dialog even before any stream is found, and the dialog then shows its
            // searching text until tiers appear.
            QualityPreference.ASK -> askingQuality = true
            QualityPreference.AUTO -> startPlayer(null, null)
            else -> showStreams = true
        }
    }
    // The episode is stored before streams load. startPlayer reads this pair for the resume match
    // and for the SEASON and EPISODE extras, even when AUTO starts it within this same call.
    val onEpisodePlay: (Int, Int) -> Unit = { s, e ->
        episode = s to e
        viewModel.loadEpisodeStreams(s, e)
        showChoice()
    }

    // The whole screen scrolls as one column. The episode LazyColumn inside it is capped at 420
    // dp, which a vertically scrolling parent needs for a nested vertical lazy list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CinemaColors.background)
            .verticalScroll(scrollState)
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, color = CinemaColors.textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        // This takes the first four characters of the date, such as 2019 from a date of the form
        // 2019-05-02. A series uses its first air date.
        val year = (metadata?.get("release_date").safeString() ?: metadata?.get("first_air_date").safeString())?.take(4)
        val rating = metadata?.get("vote_average")?.takeIf { it.isJsonPrimitive }?.asDouble
        // A rating of 7.46 shows as ★ 7.5. With neither a year nor a rating, the joined line is an
        // empty Text.
        Text(
            listOfNotNull(year, rating?.let { "★ %.1f".format(it) }).joinToString("  ·  "),
            color = CinemaColors.textSecondary,
            fontSize = 14.sp,
        )
        // Each genre element goes through GenreName. The line is skipped when the array is missing
        // or joins to an empty string.
        metadata?.getAsJsonArray("genres")?.joinToString(" · ", transform = GenreName)?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = CinemaColors.textSecondary, fontSize = 14.sp)
        }
        Text(metadata?.get("overview").safeString("") ?: "", color = CinemaColors.textPrimary, fontSize = 16.sp)
        // Finished histories show nothing. The minutes are whole minutes of lastPosition read as
        // milliseconds, so 754000 shows 12 min.
        history?.takeIf { !it.isFinished }?.let { h ->
            val where = if (h.seasonNumber != null) "S${h.seasonNumber}E${h.episodeNumber} · " else ""
            Text("Resume $where${h.lastPosition / 60_000} min", color = CinemaColors.accentBlue, fontSize = 14.sp)
        }
        // The button's label and accent colour follow the view model's stream state.
        val (label, color) = resolveButtonLabel(streamState)
        ActionButton(
            text = label,
            accentColor = color,
            modifier = Modifier.focusRequester(playFocusRequester),
            onClick = {
                if (mediaType == "tv") {
                    // A series resumes at the history's season and episode, using episode 1 when
                    // only the season is set. Without a history season it plays episode 1 of the
                    // selected season. While no season is selected, Play does nothing.
                    val resumeEpisode = history?.seasonNumber?.let { it to (history.episodeNumber ?: 1) }
                    if (resumeEpisode != null) onEpisodePlay(resumeEpisode.first, resumeEpisode.second)
                    else if (selectedSeason >= 0) onEpisodePlay(selectedSeason, 1)
                } else {
                    // Uses the prefetched streams when there are any; otherwise resolves them now.
                    viewModel.loadMovieStreams()
                    showChoice()
                }
            },
        )
        // Only the fixed tier preferences set showStreams, and it stays true for this title once
        // set.
        if (showStreams) {
            Box(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // The target state is true only while streams are resolving and none has been
                // found yet, so the first stream to arrive switches the content.
                AnimatedContent(targetState = resolving && streams.isEmpty(), label = "streams") { loading ->
                    StreamSelectionContent(streams, isLoadingPlayer) { startPlayer(it, null) }(this, loading)
                }
            }
        }
        // The cast heading and row stay hidden until the view model has cast entries.
        if (castList.isNotEmpty()) {
            Text("Cast", color = CinemaColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            CastRow(castList)
        }
        if (mediaType == "tv" && seasons.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Season cells are keyed and typed through SeasonItemKey and SeasonItemContentType
                // over the seasons list. The value a cell reports becomes selectedSeason.
                items(seasons.size, key = SeasonItemKey(SeasonNumberKey, seasons), contentType = SeasonItemContentType(SeasonNullItemFunction, seasons)) { index ->
                    SeasonItem(index, seasons, selectedSeason) { selectedSeason = it }
                }
            }
            // Episodes are looked up by season number, so a season not yet in the map shows an
            // empty list.
            val episodes = episodesMap[selectedSeason].orEmpty()
            // An entry without episode_number reads as 0 through safeInt(0).
            val numbers = episodes.map { it.get("episode_number").safeInt(0) }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting a row plays that episode number in the currently selected season
                // through onEpisodePlay.
                items(numbers.size, key = EpisodeItemKey({ it }, numbers), contentType = EpisodeItemContentType(EpisodeNullItemFunction, numbers)) { i ->
                    Text(
                        "E${numbers[i]}  ${episodes[i].get("name").safeString("") ?: ""}",
                        color = CinemaColors.textPrimary,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .cinemaTvFocusSoft(EpisodePlayAction(onEpisodePlay, selectedSeason, numbers[i]))
                            .padding(12.dp),
                    )
                }
            }
        }
    }

    if (askingQuality) {
        // The tiers found so far, best first; the list is kept best first, so a tier's first stream is its best.
        val available = streams.map { QualityTier.fromQualityString(it.quality) }.distinct().sortedByDescending { it.rank }
        // Duplicate tiers collapse to one row, with the highest rank first. Picking a tier starts
        // the player on the first stream of that tier in list order and passes the tier on as the
        // preferred quality.
        QualityPreflightDialog(
            available = available,
            onSelected = { tier ->
                askingQuality = false
                startPlayer(streams.first { QualityTier.fromQualityString(it.quality) == tier }, tier)
            },
            onDismiss = { askingQuality = false },
        )
    }
}

/** Asks which of the found quality tiers to play when the preferred quality is ASK. */
@Composable
private fun QualityPreflightDialog(
    available: List<QualityTier>,
    onSelected: (QualityTier) -> Unit,
    onDismiss: () -> Unit,
) {
    // firstRowFr targets the top tier row. The other two drive Cancel's focus and its brighter
    // colour while it is focused.
    val firstRowFr = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    val cancelFocused = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coming back to the app puts focus back into the dialog.
    val scope = rememberCoroutineScope()
    // This uses the same observer pattern as the screen. On each ON_RESUME it launches
    // refocusDialog on the first tier row in the composition's scope.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refocusDialog(firstRowFr) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Back or an outside tap goes through the same dismiss action as the Cancel row.
    Dialog(onDismissRequest = PreflightDismissAction(onDismiss)) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CinemaColors.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Choose quality", color = CinemaColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            if (available.isEmpty()) Text("Searching for streams…", color = CinemaColors.textSecondary, fontSize = 14.sp)
            // Only the first row gets firstRowFr, and pressing up from it is cancelled, so focus
            // stays inside the list.
            available.forEachIndexed { i, tier ->
                Text(
                    tier.label,
                    color = CinemaColors.textPrimary,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (i == 0) Modifier.focusRequester(firstRowFr).focusProperties(BlockUpFocusProperties) else Modifier)
                        .cinemaTvFocusSoft(QualityTierSelectAction(onSelected, tier))
                        .padding(12.dp),
                )
            }
            Text(
                "Cancel",
                color = if (cancelFocused.value) CinemaColors.textPrimary else CinemaColors.textSecondary,
                fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(cancelFocusRequester)
                    .focusProperties(CanFocusProperties)
                    .onFocusChanged(CancelFocusListener(cancelFocused))
                    .cinemaTvFocusSoft(PreflightDismissAction(onDismiss))
                    .padding(12.dp),
            )
        }
        // Inside the dialog, so the rows are attached when focus is asked for.
        LaunchedEffect(available.isEmpty()) {
            // This is keyed on emptiness, so it reruns when the first tier appears or all tiers
            // vanish, not for each new tier. Focus goes to Cancel while searching and to the tier
            // rows once some exist.
            if (available.isEmpty()) requestCancelFocus(cancelFocusRequester) else preflightFocusEffect(available, firstRowFr)
        }
    }
}
