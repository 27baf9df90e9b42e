/*
 * Draws the player UI from the activity's Compose state. PlayerScreen reads the player, error,
 * resolving and controls flags from PlayerActivity and keeps its own remembered flags for the
 * three panels. The video surface, spinner, HUD, sliding stream and episode panels, track dialog
 * and error overlay are stacked in one Box, with later children drawn on top. Back presses go
 * first to whichever panel is open and only then hide the controls. Focus for the D-pad is moved
 * with FocusRequesters, asked for after a short delay or when a panel closes, and failed requests
 * are ignored.
 */
package com.ellania.ui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The player's screen: video, controls bar, stream selector, audio/subtitle dialog, episodes panel
 *  (series) and the error overlay. */
@Composable
internal fun PlayerScreen(
    activity: PlayerActivity,
    onCancelHideControls: () -> Unit,
    onShowControls: () -> Unit,
    onHideControls: () -> Unit,
    onExit: () -> Unit,
    onRetry: () -> Unit,
    onStreamSelected: (Int) -> Unit,
    onPlayNext: () -> Unit,
    onPlayPrevious: () -> Unit,
) {
    // player and errorState are Compose state, so reading them here recomposes the screen when a
    // player is built or an error is set.
    val player = activity.player
    val error = activity.errorState.value
    val showQualitySelector = remember { mutableStateOf(false) }
    val showAudioSubtitlesDialog = remember { mutableStateOf(false) }
    val showEpisodesPanel = remember { mutableStateOf(false) }
    val episodesList = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // With any panel open, the HUD stays visible whatever controlsVisible says, and the Play
    // button does not grab focus.
    val panelOpen = showQualitySelector.value || showAudioSubtitlesDialog.value || showEpisodesPanel.value

    // Each panel's handler is enabled only while that panel is shown.
    BackHandler(enabled = showQualitySelector.value) { QualityToggle(onCancelHideControls, onShowControls, showQualitySelector)() }
    BackHandler(enabled = showAudioSubtitlesDialog.value) { AudioSubtitlesDismissAction(showAudioSubtitlesDialog)() }
    BackHandler(enabled = showEpisodesPanel.value) { showEpisodesPanel.value = false }
    // This handler is enabled only with no panel, no error and controls showing. When controls are
    // already hidden, Back falls through to the activity's default handling.
    BackHandler(enabled = !panelOpen && error == null && activity.controlsVisible.value, onBack = onHideControls)

    // Keyed on the panel flag, so the lookup runs when the panel opens. The list is fetched only
    // the first time, while it is still empty, and kept after the panel closes.
    LaunchedEffect(showEpisodesPanel.value) {
        if (showEpisodesPanel.value && episodesList.value.isEmpty()) {
            // The season-details lookup runs on the IO dispatcher so it does not block
            // composition.
            val details = withContext(Dispatchers.IO, SeasonDetailsLoader(activity.tmdbId, activity.seasonNum))
            episodesList.value = details?.getAsJsonArray("episodes")?.map { element ->
                val episode = element.asJsonObject
                // An episode without a name gets an empty title.
                episode.get("episode_number").asInt to (episode.get("name")?.asString ?: "")
            }.orEmpty()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The surface exists only while there is a player. update reads activity.player, so it
        // runs again and attaches the same surface when failover builds a new player.
        if (player != null) {
            AndroidView(
                factory = { SurfaceView(it) },
                update = { view -> activity.player?.setVideoSurfaceView(view) },
                modifier = Modifier.fillMaxSize()
            )
        }
        if (activity.isResolving.value) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color(0xFFE50914))
                Text("Finding streams…", color = Color.White, modifier = Modifier.padding(top = 16.dp))
            }
        }
        // The HUD needs a player and no error. It shows while controls are visible or any panel is
        // open.
        if (player != null && error == null && (activity.controlsVisible.value || panelOpen)) {
            val isTv = activity.seasonNum != null
            PlayerHud(
                title = if (isTv) "${activity.videoTitle} · S${activity.seasonNum} E${activity.episodeNum}" else activity.videoTitle,
                player = player,
                panelOpen = panelOpen,
                isTv = isTv,
                onPlayPrevious = onPlayPrevious,
                onPlayNext = onPlayNext,
                onShowEpisodes = if (isTv) ShowEpisodesPanelAction(showEpisodesPanel) else PlayerHudNoOp,
                onQuality = if (activity.streamUrls.size > 1) QualityToggle(onCancelHideControls, onShowControls, showQualitySelector) else EmptyQualityAction,
                onAudioSubtitles = ShowAudioSubtitlesAction(showAudioSubtitlesDialog),
            )
        }
        AnimatedVisibility(
            visible = showQualitySelector.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = SlideInFromRightOffset()),
            exit = slideOutHorizontally(targetOffsetX = SlideOutToRightOffset())
        ) {
            // The selector stays composed while hidden so AnimatedVisibility can slide it out. It
            // gets the current index and the shared visibility flag.
            QualitySelector(activity.streamNames, activity.currentStreamIndex, showQualitySelector, onStreamSelected)
        }
        // The dialog reads tracks from the player, so it is drawn only while one exists.
        if (showAudioSubtitlesDialog.value && player != null) {
            AudioSubtitlesDialog(player, showAudioSubtitlesDialog, Modifier.align(Alignment.Center))
        }
        AnimatedVisibility(
            visible = showEpisodesPanel.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = SlideInFromRightOffset()),
            exit = slideOutHorizontally(targetOffsetX = SlideOutToRightOffset())
        ) {
            EpisodesPanel(activity, showEpisodesPanel, episodesList)
        }
        // Drawn last, so the overlay covers the video and every panel.
        if (error != null) {
            ErrorOverlay(error, onRetry, onExit)
        }
    }
}

@Composable
private fun PlayerHud(
    title: String,
    player: Player,
    panelOpen: Boolean,
    isTv: Boolean,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit,
    onShowEpisodes: () -> Unit,
    onQuality: () -> Unit,
    onAudioSubtitles: () -> Unit,
) {
    val playFocus = remember { FocusRequester() }
    // Keyed on the player, so a new player after failover starts the label from its own
    // playWhenReady.
    val playing = remember(player) { mutableStateOf(player.playWhenReady) }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Bottom
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Flips playWhenReady and reads it back, so the label matches what the player holds
            // after the toggle.
            FocusButton(if (playing.value) "Pause" else "Play", {
                player.playWhenReady = !player.playWhenReady
                playing.value = player.playWhenReady
            }, Modifier.focusRequester(playFocus))
            if (isTv) {
                FocusButton("Previous episode", onPlayPrevious)
                FocusButton("Next episode", onPlayNext)
                FocusButton("Episodes", onShowEpisodes)
            }
            FocusButton("Quality", onQuality)
            FocusButton("Audio & Subtitles", onAudioSubtitles)
        }
    }
    // Runs on first show and whenever the last panel closes, returning focus to Play. runCatching
    // swallows the failure when the requester is not attached.
    LaunchedEffect(panelOpen) {
        if (!panelOpen) runCatching { playFocus.requestFocus() }
    }
}

@Composable
private fun QualitySelector(
    streamNames: Array<String>,
    currentIndex: Int,
    showQualitySelector: MutableState<Boolean>,
    onStreamSelected: (Int) -> Unit,
) {
    // Pairs each name with its index, which serves as the item key and the value passed back on
    // selection.
    val items = streamNames.mapIndexed { index, name -> index to name }
    val focusRequester = remember { FocusRequester() }
    // Remembered against their inputs, so the same action objects are reused across
    // recompositions.
    val onClose = remember(showQualitySelector) { HideQualitySelectorAction(showQualitySelector) }
    val onSelected = remember(onStreamSelected) { QualitySelectedAction(onStreamSelected, showQualitySelector) }
    Column(modifier = Modifier.fillMaxHeight().width(380.dp).background(Color(0xF0101010)).padding(24.dp)) {
        Text("Streams", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = items.size,
                key = ItemKeyProvider({ _, item -> (item as Pair<*, *>).first!! }, items),
                contentType = ItemContentTypeProvider(items)
            ) { QualityItemContent(items, streamNames.getOrElse(currentIndex) { "" }, focusRequester, onClose, onSelected).invoke(this, it) }
        }
    }
    // Waits 100 ms so the list rows exist before focus is asked for. A failed request is ignored.
    LaunchedEffect(Unit) {
        delay(100L)
        runCatching { focusRequester.requestFocus() }
    }
}

@Composable
private fun AudioSubtitlesDialog(player: Player, showAudioSubtitlesDialog: MutableState<Boolean>, modifier: Modifier) {
    // Track groups are read during composition from the player's current tracks.
    val groups = player.currentTracks.groups
    // Only audio and text groups are listed. Video and other track types are left out.
    val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    val subtitleGroups = groups.filter { it.type == C.TRACK_TYPE_TEXT }
    val dialogFocusRequester = remember { FocusRequester() }
    Column(
        modifier = modifier.width(420.dp).heightIn(max = 480.dp).clip(RoundedCornerShape(12.dp))
            .background(Color(0xF0181818)).padding(24.dp)
    ) {
        Text("Audio & Subtitles", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = AudioSubtitlesLazyContent(audioGroups, subtitleGroups, dialogFocusRequester, player, showAudioSubtitlesDialog)
        )
    }
    // Keyed on the dialog flag, so focus is attempted again each time the dialog opens or closes.
    LaunchedEffect(showAudioSubtitlesDialog.value) {
        FocusDialogAfterDelay(dialogFocusRequester, showAudioSubtitlesDialog)(this)
    }
}

@Composable
private fun EpisodesPanel(
    activity: PlayerActivity,
    showEpisodesPanel: MutableState<Boolean>,
    episodesList: MutableState<List<Pair<Int, String>>>,
) {
    val context = LocalContext.current
    val items = episodesList.value
    val currentEpFR = remember { FocusRequester() }
    // Tracks focus on the Close label so it can invert its colours like a FocusButton.
    val closeFocused = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxHeight().width(380.dp).background(Color(0xF0101010)).padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Shows "Season 1" when seasonNum is null.
            Text("Season ${activity.seasonNum ?: 1}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "Close",
                color = if (closeFocused.value) Color.Black else Color.White,
                modifier = Modifier.onFocusChanged(CloseFocusListener(closeFocused))
                    .clickable { showEpisodesPanel.value = false }
                    .background(if (closeFocused.value) Color.White else Color.Transparent)
                    .padding(8.dp)
            )
        }
        LazyColumn(modifier = Modifier.padding(top = 12.dp)) {
            items(
                count = items.size,
                key = EpisodeItemKey({ _, episode -> episode.first }, items),
                contentType = EpisodeItemContentType(items)
            ) { index ->
                EpisodeItem(items, activity.episodeNum, currentEpFR, context, activity.seasonNum, showEpisodesPanel, episodesList).invoke(this, index)
            }
        }
    }
    // Keyed on the list, so focus is retried once the lookup replaces the initially empty list.
    LaunchedEffect(items) {
        delay(100L)
        runCatching { currentEpFR.requestFocus() }
    }
}

@Composable
private fun ErrorOverlay(message: String, onRetry: () -> Unit, onExit: () -> Unit) {
    val retryFocusRequester = remember { FocusRequester() }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xE6000000)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            FocusButton("Retry", RetryAction(onRetry), Modifier.focusRequester(retryFocusRequester))
            FocusButton("Exit", ExitAction(onExit))
        }
    }
    // Keyed on the message, so each new error puts focus back on Retry.
    LaunchedEffect(message) { requestRetryFocus(retryFocusRequester) }
}

/** A clickable label that shows when it holds the D-pad focus. */
@Composable
private fun FocusButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // When focused, the button shows a white background with black text. Unfocused, it shows a
    // faint white background.
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged(FocusChangedListener(focused))
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused.value) Color.White else Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(text, color = if (focused.value) Color.Black else Color.White, fontSize = 15.sp)
    }
}

/** One row of the audio/subtitle dialog. */
@Composable
internal fun TrackRow(text: String, onClick: () -> Unit, modifier: Modifier) {
    // A FocusButton stretched to the dialog's full width.
    FocusButton(text, onClick, modifier.fillMaxWidth())
}

@Composable
internal fun AudioHeader() {
    // Heading drawn above the audio track rows.
    Text("Audio", color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
}

@Composable
internal fun SubtitleHeader() {
    // Heading drawn above the subtitle track rows.
    Text("Subtitles", color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
}

@Composable
internal fun AudioSubtitlesEmptyMessage() {
    // Shown in place of both sections when neither group list has entries.
    Text("No audio or subtitle tracks available", color = Color.White, modifier = Modifier.padding(top = 12.dp))
}
