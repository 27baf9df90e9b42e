/*
 * Hosts playback of one title. onCreate reads the intent extras into fields, draws PlayerScreen
 * with action objects bound to this activity, and then either builds a player from stream URLs
 * passed in or resolves them in the background. initializePlayer builds one ExoPlayer per stream
 * index. Player errors come back through onStreamFailed, which records the failed index and
 * rebuilds on the lowest untried index until none is left. Resolution and episode changes run on
 * lifecycleScope IO coroutines and switch to the main thread before touching the player or Compose
 * state. Progress is written to watch history on pause, and the player is released on destroy.
 */
package com.ellania.ui

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import com.ellania.scraper.QualityTier
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

/**
 * Plays a title. Extras: TITLE, TMDB_ID, MEDIA_TYPE, POSTER, START_POSITION, SEASON/EPISODE (TV),
 * PREFERRED_QUALITY (a QualityTier name); VIDEO_URLS, STREAM_NAMES, STREAM_HEADERS_LIST when the
 * streams are already known, otherwise they are resolved through the repository.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Held in Compose state, so PlayerScreen recomposes when a player is built or released. It is
     * null while streams are being resolved, after the last stream fails and after destroy.
     */
    internal var player by mutableStateOf<ExoPlayer?>(null)
    /**
     * Kept after the player is released, so the next player can copy its track parameters.
     */
    internal var trackSelector: DefaultTrackSelector? = null
    /**
     * streamUrls and streamNames are parallel arrays indexed by currentStreamIndex. The stream
     * selector lists the names and plays the URL at the same index.
     */
    internal var streamUrls: Array<String> = emptyArray()
    internal var streamNames: Array<String> = emptyArray()
    /**
     * A non-null seasonNum marks a series. onCreate sets it only for MEDIA_TYPE "tv", and the
     * screen uses it to decide whether to show episode controls.
     */
    internal var seasonNum: Int? = null
    internal var episodeNum: Int? = null
    /**
     * Position in milliseconds that the next player seeks to. Zero or less starts from the
     * beginning.
     */
    internal var startPosition: Long = 0L
    internal var currentStreamIndex: Int = 0
    /**
     * Indices that failed since the last manual switch or episode change. Failover skips these
     * indices.
     */
    internal val triedStreamIndices = mutableSetOf<Int>()
    internal val isResolving = mutableStateOf(false)
    /**
     * A non-null value shows the error overlay and hides the HUD.
     */
    internal val errorState = mutableStateOf<String?>(null)
    internal val controlsVisible = mutableStateOf(true)
    internal var tmdbId = 0
    internal var videoTitle = ""
    private var mediaType = "movie"
    private var posterPath: String? = null
    private var preferredTier: QualityTier? = null
    /**
     * The pending auto-hide delay. It is cancelled and replaced each time the controls are shown
     * again.
     */
    private var hideControlsJob: Job? = null
    /**
     * The running resolution or episode load. resolveStreamInBackground, loadEpisode and
     * playPreviousEpisode cancel it before launching a new one.
     */
    private var resolveJob: Job? = null
    private val repository by lazy { TmdbRepository() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing TMDB_ID reads as 0.
        tmdbId = intent.getIntExtra("TMDB_ID", 0)
        videoTitle = intent.getStringExtra("TITLE").orEmpty()
        mediaType = intent.getStringExtra("MEDIA_TYPE") ?: "movie"
        posterPath = intent.getStringExtra("POSTER")
        startPosition = intent.getLongExtra("START_POSITION", 0L)
        // Only "tv" sets season and episode, each defaulting to 1. For other media types both stay
        // null, which turns the series buttons off.
        if (mediaType == "tv") {
            seasonNum = intent.getIntExtra("SEASON", 1)
            episodeNum = intent.getIntExtra("EPISODE", 1)
        }
        // PREFERRED_QUALITY must match an enum name exactly. A missing or unknown name leaves
        // preferredTier null.
        preferredTier = QualityTier.entries.firstOrNull { it.name == intent.getStringExtra("PREFERRED_QUALITY") }
        streamUrls = intent.getStringArrayExtra("VIDEO_URLS") ?: emptyArray()
        // Without STREAM_NAMES, names are numbered from the URL count, so two URLs give "Stream 1"
        // and "Stream 2".
        streamNames = intent.getStringArrayExtra("STREAM_NAMES") ?: Array(streamUrls.size) { "Stream ${it + 1}" }
        // Read once here, so the next and previous episode actions are fixed for the life of the
        // screen.
        val isTv = seasonNum != null
        setContent {
            PlayerScreen(
                activity = this,
                onCancelHideControls = CancelHideControlsAction(this),
                onShowControls = ShowControlsAction(this),
                onHideControls = HideControlsAction(this),
                onExit = FinishActivityAction(this),
                onRetry = ResolveStreamAction(this),
                onStreamSelected = SwitchStreamAction(this),
                onPlayNext = if (isTv) PlayNextEpisodeAction(this) else PlayerScreenNoOp,
                onPlayPrevious = if (isTv) PlayPreviousEpisodeAction(this) else PlayerScreenNoOp,
            )
        }
        // URLs passed in play at once. An empty array starts resolution instead, which shows the
        // spinner.
        if (streamUrls.isNotEmpty()) initializePlayer() else resolveStreamInBackground()
        showControlsAndHideLater()
    }

    /** Any key brings hidden controls back (and is used up); while shown, a key keeps them up. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is not handled here, so it reaches the screen's BackHandlers.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            if (!controlsVisible.value) {
                showControlsAndHideLater()
                return true
            }
            // While controls are up and the hide timer is still pending, a key restarts the timer.
            // The key then goes on to super, so it still reaches the focused button.
            if (hideControlsJob?.isActive == true) showControlsAndHideLater()
        }
        return super.dispatchKeyEvent(event)
    }

    /** Builds a fresh player for streamUrls[currentStreamIndex] with that stream's headers. */
    internal fun initializePlayer() {
        // With no URLs this returns early, so any current player stays as it is.
        if (streamUrls.isEmpty()) return
        // The old player is released first, so only one player ever holds the surface.
        releasePlayer()
        errorState.value = null
        // Clamps the index into range, so an index of 5 with three URLs plays index 2.
        val index = currentStreamIndex.coerceIn(streamUrls.indices)
        // Headers for this index come from STREAM_HEADERS_LIST. If that extra is missing or too
        // short, the single STREAM_HEADERS extra is used, then "{}".
        val headersJson = intent.getStringArrayExtra("STREAM_HEADERS_LIST")?.getOrNull(index)
            ?: intent.getStringExtra("STREAM_HEADERS") ?: "{}"
        // Stores the chosen headers as STREAM_HEADERS, which is also the fallback read above when
        // the list has no entry.
        intent.putExtra("STREAM_HEADERS", headersJson)
        // Each JSON key becomes a request header. Malformed JSON yields no headers at all, rather
        // than an exception.
        val headers = runCatching {
            JSONObject(headersJson).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
        }.getOrDefault(emptyMap())
        // Cross-protocol redirects are allowed, so a redirect between http and https is followed.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
        val selector = DefaultTrackSelector(this)
        // The track choices (audio and subtitle languages) carry over from the previous stream's player.
        trackSelector?.let { selector.parameters = it.parameters }
        trackSelector = selector
        val exoPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(selector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player = exoPlayer
        // Failure handling is posted to a later main-thread pass. That way failover, which
        // releases this player, does not run inside the player's own callback.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                window.decorView.post { onStreamFailed(error.errorCodeName) }
            }
        })
        try {
            exoPlayer.setMediaItem(MediaItem.fromUri(streamUrls[index]))
        } catch (e: IllegalStateException) {
            // No media source for this kind of link (HLS, DASH): try the next one.
            window.decorView.post { onStreamFailed(e.message ?: "unsupported stream") }
            return
        }
        // Seeks only for a positive position, so 0 leaves the new stream at its start.
        if (startPosition > 0) exoPlayer.seekTo(startPosition)
        // playWhenReady is set before prepare, so playback begins as soon as the media is ready.
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
    }

    /** Marks the current stream as failed and moves to the next untried one, or shows the error. */
    private fun onStreamFailed(reason: String) {
        // The log shows a 1-based position, so index 0 of 3 is "1/3".
        Log.w("PlayerActivity", "Stream ${currentStreamIndex + 1}/${streamUrls.size} failed: $reason")
        triedStreamIndices.add(currentStreamIndex)
        // Picks the lowest untried index, not the one after the current index. With three streams
        // and index 2 failing first, the tried set is {2}, so playback moves to 0.
        val next = streamUrls.indices.firstOrNull { it !in triedStreamIndices }
        // Carries the failing player's position over only if it got past 0. Otherwise the earlier
        // startPosition is kept.
        player?.currentPosition?.takeIf { it > 0 }?.let { startPosition = it }
        if (next != null) {
            currentStreamIndex = next
            initializePlayer()
        } else {
            // Every index has been tried, so the player is dropped and the overlay offers retry or
            // exit.
            releasePlayer()
            errorState.value = "Playback failed: no working stream left ($reason)"
        }
    }

    internal fun switchStream(index: Int) {
        // An index out of range is ignored and nothing changes.
        if (index !in streamUrls.indices) return
        // Resumes the new stream where the current one is. With no player, startPosition is left
        // unchanged.
        player?.currentPosition?.let { startPosition = it }
        currentStreamIndex = index
        // A manual choice resets the failover history, so every other stream is eligible again.
        triedStreamIndices.clear()
        initializePlayer()
    }

    /**
     * Builds the repository's Movie from the current fields for each lookup.
     */
    private fun movie() = Movie(id = tmdbId, title = videoTitle, mediaType = mediaType, posterPath = posterPath)

    /** Resolves the title's streams: the preferred tier's first link starts playback, the rest are
     *  kept for failover; without a preference the first link starts. */
    internal fun resolveStreamInBackground() {
        // Cancels any earlier resolution so two do not race to start the player.
        resolveJob?.cancel()
        releasePlayer()
        errorState.value = null
        isResolving.value = true
        resolveJob = lifecycleScope.launch(Dispatchers.IO) {
            // A copy-on-write list can be read while links are still being added, without a
            // ConcurrentModificationException.
            val collectedLinks: MutableList<StreamLink> = CopyOnWriteArrayList()
            // These Ref holders let collectStreamLinks and startPlaybackWith change the values in
            // place. The checks below read what they wrote.
            val playerStarted = Ref.BooleanRef()
            val firstEmissionAt = Ref.LongRef()
            val fallbackJob = Ref.ObjectRef<Job?>()
            try {
                // withTimeoutOrNull returns null after 60 s. coroutineScope makes it wait until
                // every child launched inside has finished.
                val finished = withTimeoutOrNull(RESOLVE_TIMEOUT_MS) {
                    coroutineScope {
                        collectStreamLinks(repository, movie(), this@PlayerActivity, collectedLinks, playerStarted, firstEmissionAt, preferredTier, fallbackJob)
                    }
                }
                // Once playback has started, the outcome is not shown, because the player already
                // owns the screen.
                if (!playerStarted.element) withContext(Dispatchers.Main) { showResolutionOutcome(this@PlayerActivity, finished) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so cancel() stops the job instead of being reported as
                // a resolution error.
                throw e
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Stream resolution failed", e)
                if (!playerStarted.element) withContext(Dispatchers.Main) { showResolutionError(this@PlayerActivity, e) }
            }
        }
    }

    /** Best-available link when the preferred tier didn't arrive: the highest tier, first come. */
    internal fun pickFallbackStream(tier: QualityTier, links: List<StreamLink>): StreamLink? =
        links.sortedWith(compareBy(QualityTierDescendingComparator<QualityTier>()) { QualityTier.fromQualityString(it.quality) })
            .firstOrNull()

    internal fun loadEpisode(season: Int, episode: Int) {
        resolveJob?.cancel()
        errorState.value = null
        isResolving.value = true
        // Failover history belongs to the old stream list, so it is cleared.
        triedStreamIndices.clear()
        resolveJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val (best, allStreams) = repository.getBestTvStreamLink(movie(), season, episode)
                // Needs both a best link and a non-empty list. Otherwise the current episode's
                // streams stay in place.
                val success = best != null && allStreams.isNotEmpty()
                withContext(Dispatchers.Main) {
                    // On the main thread, the arrays and episode fields are swapped before
                    // finishEpisodeLoad runs, so it sees the new episode.
                    if (success) loadEpisodeStreams(allStreams, season, episode)
                    finishEpisodeLoad(this@PlayerActivity, success)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Loading S${season}E$episode failed", e)
                withContext(Dispatchers.Main) {
                    // Turns the spinner off here, since finishEpisodeLoad is not reached on this
                    // path.
                    isResolving.value = false
                    showEpisodeLoadError(this@PlayerActivity)
                }
            }
        }
    }

    /**
     * Episode numbers as listed in the season details. Missing details give an empty list, and
     * entries without episode_number are skipped.
     */
    private suspend fun episodeNumbers(season: Int): List<Int> =
        repository.getTvSeasonDetails(tmdbId, season)?.getAsJsonArray("episodes")
            ?.mapNotNull { it.asJsonObject.get("episode_number")?.asInt }.orEmpty()

    /** The next episode of this season, else the first of the next season; none closes the player. */
    internal fun playNextEpisode() {
        val season = seasonNum ?: return
        val episode = episodeNum ?: return
        isResolving.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            val foundEpisode = Ref.BooleanRef()
            val targetSeason = Ref.IntRef()
            val targetEpisode = Ref.IntRef()
            // Takes the smallest listed number above the current one, so gaps are skipped. With
            // episodes [1, 2, 4] and episode 2 playing, the next is 4.
            val nextInSeason = episodeNumbers(season).filter { it > episode }.minOrNull()
            val target = if (nextInSeason != null) season to nextInSeason
            else episodeNumbers(season + 1).minOrNull()?.let { season + 1 to it }
            if (target != null) {
                foundEpisode.element = true
                targetSeason.element = target.first
                targetEpisode.element = target.second
            }
            // foundEpisode stays false when there is no target, and finishNextEpisodeLookup reads
            // the three Refs on the main thread.
            withContext(Dispatchers.Main) { finishNextEpisodeLookup(this@PlayerActivity, foundEpisode, targetSeason, targetEpisode) }
        }
    }

    /** The episode before this one, or the last of the previous season. */
    internal fun playPreviousEpisode() {
        val season = seasonNum ?: return
        val episode = episodeNum ?: return
        resolveJob?.cancel()
        isResolving.value = true
        resolveJob = lifecycleScope.launch(Dispatchers.IO) {
            val target = when {
                // The previous episode in the same season is assumed to be episode - 1 without a
                // lookup. From S2E1, the target is the highest-numbered episode of season 1.
                episode > 1 -> season to episode - 1
                season > 1 -> episodeNumbers(season - 1).maxOrNull()?.let { season - 1 to it }
                else -> null
            }
            // With no target, no repository call is made, and best stays null.
            val (best, allStreams) = target?.let { repository.getBestTvStreamLink(movie(), it.first, it.second) }
                ?: Pair(null, emptyList())
            withContext(Dispatchers.Main) {
                isResolving.value = false
                // Season and episode change only when a stream was found, so a failed lookup keeps
                // the current episode.
                if (best != null && target != null) {
                    seasonNum = target.first
                    episodeNum = target.second
                    triedStreamIndices.clear()
                }
                finishPreviousEpisodeLookup(best, this@PlayerActivity, allStreams)
            }
        }
    }

    /**
     * Each call restarts the full 5-second countdown.
     */
    internal fun showControlsAndHideLater() {
        controlsVisible.value = true
        hideControlsJob?.cancel()
        // lifecycleScope runs on the main thread, so the state change happens there, and the timer
        // dies with the activity.
        hideControlsJob = lifecycleScope.launch {
            delay(CONTROLS_TIMEOUT_MS)
            controlsVisible.value = false
        }
    }

    /**
     * Cancelling the timer keeps a pending timer from running after the controls are already
     * hidden.
     */
    internal fun hideControls() {
        hideControlsJob?.cancel()
        controlsVisible.value = false
    }

    /**
     * Leaves the controls up with no countdown until showControlsAndHideLater runs again.
     */
    internal fun cancelHideControlsJob() {
        hideControlsJob?.cancel()
    }

    /** Saves the position to the watch history, which continue watching reads. */
    private fun saveProgress() {
        val exoPlayer = player ?: return
        // An unknown (TIME_UNSET) or non-positive duration is saved as 0, and such an entry never
        // counts as finished.
        val duration = exoPlayer.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        val position = exoPlayer.currentPosition
        // The title counts as finished at 95%. With a duration of 3,600,000 ms, any position from
        // 3,420,000 ms on is finished.
        val history = WatchHistory(
            imdbId = tmdbId, title = videoTitle, posterPath = posterPath, mediaType = mediaType,
            seasonNumber = seasonNum, episodeNumber = episodeNum, lastPosition = position, duration = duration,
            isFinished = duration > 0 && position >= duration * 95 / 100, timestamp = System.currentTimeMillis()
        )
        // Not the lifecycle scope: the write must outlive the activity that is closing. Started
        // undispatched, so the write is queued at once, ahead of what follows the activity's end.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // A failed write is only logged, and the activity carries on closing.
                persistProgress(history)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Saving progress failed", e)
            }
        }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    // Leaving, the player pauses before the screen below resumes and reads the watch history again (it stops only
    // after that), so its place is saved here, once, and not again on stop.
    override fun onPause() {
        super.onPause()
        saveProgress()
    }

    override fun onStop() {
        super.onStop()
        // The player is paused, not released, while the activity is hidden, so it can be resumed.
        player?.pause()
    }

    override fun onDestroy() {
        // The player is released before the activity's own teardown.
        releasePlayer()
        super.onDestroy()
    }

    companion object {
        /**
         * Resolution is cut off after 60 s, and controls hide after 5 s without input.
         */
        private const val RESOLVE_TIMEOUT_MS = 60_000L
        private const val CONTROLS_TIMEOUT_MS = 5_000L
    }
}

/** Marks playback started, stops the fallback timer (unless called from it), puts [chosen] first
 *  and hands the list to setPlaybackStreams on the main thread. */
internal suspend fun startPlaybackWith(
    playerStarted: Ref.BooleanRef,
    fallbackJob: Ref.ObjectRef<Job?>,
    collectedLinks: MutableList<StreamLink>,
    activity: PlayerActivity,
    chosen: StreamLink
) {
    // Set first, so resolveStreamInBackground skips its outcome message once this runs.
    playerStarted.element = true
    val timer = fallbackJob.element
    fallbackJob.element = null
    // The timer is skipped when it is the coroutine running this call. Cancelling its own job
    // would make the withContext below throw before the streams are set.
    if (timer != currentCoroutineContext()[Job]) timer?.cancel()
    // Uses an identity check, so only the chosen object is moved to the front, and the other links
    // keep their collected order.
    val ordered = listOf(chosen) + collectedLinks.filter { it !== chosen }
    // setPlaybackStreams receives the reordered list and the chosen link on the main thread.
    withContext(Dispatchers.Main) { setPlaybackStreams(activity, ordered, chosen) }
}
