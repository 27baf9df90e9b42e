package com.ellania.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.ellania.AggregatorApplication
import com.ellania.model.Movie
import com.ellania.model.Video
import com.ellania.repository.TmdbRepository
import com.ellania.scraper.StreamLink
import com.ellania.util.safeInt
import com.ellania.util.safeString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class DetailsViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = TmdbRepository()

    // ── Trailers ──────────────────────────────────────────────────────────────
    private val _trailers = MutableStateFlow<List<Video>>(emptyList())
    val trailers: StateFlow<List<Video>> = _trailers.asStateFlow()

    // ── Loading / metadata ────────────────────────────────────────────────────
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _enrichedMetadata = MutableStateFlow<JsonObject?>(null)
    val enrichedMetadata: StateFlow<JsonObject?> = _enrichedMetadata.asStateFlow()

    private val _castList = MutableStateFlow<List<JsonObject>>(emptyList())
    val castList: StateFlow<List<JsonObject>> = _castList.asStateFlow()

    // Result of watchHistoryDao().getHistoryById() for the loaded item
    private val _resumeState = MutableStateFlow<Any?>(null)
    val resumeState: StateFlow<Any?> = _resumeState.asStateFlow()

    // ── Stream resolution state machine ───────────────────────────────────────
    private val _streamState = MutableStateFlow<StreamResolutionState>(StreamResolutionState.Idle)
    val streamState: StateFlow<StreamResolutionState> = _streamState.asStateFlow()

    private val _isResolvingStreams = MutableStateFlow(false)
    val isResolvingStreams: StateFlow<Boolean> = _isResolvingStreams.asStateFlow()

    /**
     * Streams collected by the active resolution job; still empty after the
     * job finishes means no streams were found.
     */
    internal val _liveStreams = MutableStateFlow<List<StreamLink>>(emptyList())
    val liveStreams: StateFlow<List<StreamLink>> = _liveStreams.asStateFlow()

    private var activeStreamJob: Job? = null
    var currentMovie: Movie? = null
        private set
    /**
     * Reset by loadDetails, so prefetch runs at most once per loaded item.
     */
    private var streamsPrefetched = false

    // ── TV season data ────────────────────────────────────────────────────────
    private val _seasonEpisodesMap = MutableStateFlow<Map<Int, List<JsonObject>>>(emptyMap())
    val seasonEpisodesMap: StateFlow<Map<Int, List<JsonObject>>> = _seasonEpisodesMap.asStateFlow()

    data class SeasonInfo(
        val number: Int,
        val name: String,
        val posterPath: String?,
        val episodeCount: Int
    )

    private val _seasonInfoList = MutableStateFlow<List<SeasonInfo>>(emptyList())
    val seasonInfoList: StateFlow<List<SeasonInfo>> = _seasonInfoList.asStateFlow()

    // ── Flows derived from streamState ────────────────────────────────────────
    /** Convenience flow: the single best stream, or null. */
    val bestStream: Flow<StreamLink?> = flow {
        // Each collector of this cold flow runs its own collection of streamState. Only a Resolved
        // state yields a stream: the resolution's best.
        streamState.collect(BestStreamCollector(this))
    }

    /** Full stream list of the current resolution state. */
    val streamList: Flow<List<StreamLink>> = flow {
        streamState.collect(StreamListCollector<StreamLink>(this))
    }

    /** True while any stream-resolution step is in progress. */
    val isStreamLoading: Flow<Boolean> = flow {
        streamState.collect(IsStreamLoadingCollector(this))
    }

    companion object {
        private const val TAG = "DetailsViewModel"
    }

    // ── Load full item details ────────────────────────────────────────────────
    fun loadDetails(movie: Movie) {
        currentMovie = movie
        _isLoading.value = true
        // A new item starts from Idle with nothing of the previous item, and may prefetch again.
        resetStreamState()
        _enrichedMetadata.value = null
        _castList.value = emptyList()
        _seasonInfoList.value = emptyList()
        _seasonEpisodesMap.value = emptyMap()
        streamsPrefetched = false

        viewModelScope.launch(Dispatchers.IO) {
            val videos = withTimeoutOrNull(30_000L) { loadVideos(this@DetailsViewModel, movie) }
            _trailers.value = videos ?: emptyList()

            if (movie.mediaType == "tv") {
                // TV cast comes from a separate credits call. Movie cast is read from the
                // "credits" object inside the getMovie response below.
                val castResponse = withTimeoutOrNull(30_000L) { loadCastResponse(this@DetailsViewModel, movie) }
                _castList.value = castResponse?.getAsJsonArray("cast")
                    ?.map { it.asJsonObject } ?: emptyList()
            }

            // With no database, resumeState keeps whatever value it already held.
            AggregatorApplication.database?.watchHistoryDao()?.let { dao ->
                _resumeState.value = dao.getHistoryById(movie.id)
            }
        }

        // The trailer coroutine above runs alongside this branch and never touches isLoading. Only
        // the TV loader or the movie metadata coroutine clears it.
        if (movie.mediaType == "tv") {
            loadAllTvSeasons(movie)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                val metaDetails = withTimeoutOrNull(30_000L) { loadFullMovie(this@DetailsViewModel, movie) }
                _enrichedMetadata.value = metaDetails
                _castList.value = metaDetails?.getAsJsonObject("credits")
                    ?.getAsJsonArray("cast")
                    ?.map { it.asJsonObject } ?: emptyList()
                // Only while this item is still the one shown: a later load may have replaced it.
                if (metaDetails != null && currentMovie?.id == movie.id && currentMovie?.mediaType == movie.mediaType) {
                    // A missing or blank title keeps the current one. originalTitle is replaced
                    // even when the response has none.
                    currentMovie = currentMovie?.let { current ->
                        current.copy(
                            title = metaDetails.get("title").safeString()?.takeIf { it.isNotBlank() }
                                ?: currentMovie?.title ?: "",
                            originalTitle = metaDetails.get("original_title").safeString(),
                            releaseDate = metaDetails.get("release_date").safeString()
                                ?: currentMovie?.releaseDate
                        )
                    }
                }
                _isLoading.value = false
                // Runs only on the movie path, after metadata so that the enriched currentMovie is
                // what gets resolved.
                prefetchMovieStreamsIfNeeded()
            }
        }
    }

    private fun loadAllTvSeasons(movie: Movie) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val tvDetail = repository.getTvDetails(movie.id)
                // Each early exit clears isLoading itself, because on the TV path only this
                // coroutine ends the loading state.
                if (tvDetail == null) { _isLoading.value = false; return@launch }

                _enrichedMetadata.value = tvDetail
                // Only while this item is still the one shown: a later load may have replaced it.
                if (currentMovie?.id == movie.id && currentMovie?.mediaType == movie.mediaType) currentMovie = currentMovie?.let { current ->
                    current.copy(
                        title = tvDetail.get("name").safeString()?.takeIf { it.isNotBlank() }
                            ?: currentMovie?.title ?: "",
                        originalTitle = tvDetail.get("original_name").safeString(),
                        releaseDate = tvDetail.get("first_air_date").safeString()
                            ?: currentMovie?.releaseDate
                    )
                }

                val seasonsArray = tvDetail.getAsJsonArray("seasons")
                if (seasonsArray == null) { _isLoading.value = false; return@launch }

                val seasonInfos = mutableListOf<SeasonInfo>()
                val seasonNumbers = mutableListOf<Int>()

                for (sj in seasonsArray) {
                    try {
                        val obj = sj.asJsonObject
                        val sn = obj.get("season_number").safeInt(-1)
                        // Season 0, and entries whose number falls back to -1, are left out of
                        // both the info list and the episode fetch.
                        if (sn <= 0) continue
                        seasonInfos.add(SeasonInfo(
                            number = sn,
                            name = obj.get("name").safeString("Season $sn") ?: "Season $sn",
                            posterPath = obj.get("poster_path").safeString(),
                            episodeCount = obj.get("episode_count").safeInt(0)
                        ))
                        seasonNumbers.add(sn)
                    } catch (_: Exception) {}
                }
                _seasonInfoList.value = seasonInfos

                val map = mutableMapOf<Int, List<JsonObject>>()
                // Seasons are fetched one after another and the map is published only at the end.
                // Five seasons at up to 15 s each can keep episodes empty for up to 75 s.
                for (sn in seasonNumbers) {
                    // A failed or unreadable season gets an empty episode list
                    val episodes = try {
                        val season = withTimeoutOrNull(15_000L) { loadSeasonDetail(this@DetailsViewModel, movie, sn) }
                        season?.getAsJsonArray("episodes")
                            ?.map { it.asJsonObject } ?: emptyList()
                    } catch (_: Exception) { emptyList() }
                    map[sn] = episodes
                }
                _seasonEpisodesMap.value = map
                _isLoading.value = false
            } catch (e: Exception) {
                Log.e(TAG, "Fatal TV season load error", e)
                _isLoading.value = false
            }
        }
    }

    /** Reads the title's watch history again: back from the player, its resume point has moved on. */
    fun refreshResumeState(tmdbId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            AggregatorApplication.database?.watchHistoryDao()?.let { _resumeState.value = it.getHistoryById(tmdbId) }
        }
    }

    // ── Pre-fetch (called when details load completes) ────────────────────────
    private fun prefetchMovieStreamsIfNeeded() {
        if (streamsPrefetched) return
        val m = currentMovie ?: return
        if (m.mediaType == "tv") return
        // Existing or in-flight results count as prefetched, so the flag is still set and no later
        // details load triggers a second fetch.
        if (_isResolvingStreams.value || _liveStreams.value.isNotEmpty()) {
            streamsPrefetched = true
            return
        }
        streamsPrefetched = true
        try {
            loadMovieStreams()
        } catch (e: Throwable) {
            Log.e(TAG, "Pre-fetch stream resolution failed (non-fatal)", e)
            // Cleared so that a later call can retry after a synchronous failure while the job was
            // being set up.
            streamsPrefetched = false
        }
    }

    // ── Resolve movie streams ─────────────────────────────────────────────────
    fun loadMovieStreams() {
        val movie = currentMovie ?: return
        if (movie.mediaType == "tv") return
        // A second call while a job runs, or once streams exist, does nothing. Call
        // resetStreamState first to force a fresh resolution.
        if (_isResolvingStreams.value || _liveStreams.value.isNotEmpty()) return

        activeStreamJob?.cancel()
        _liveStreams.value = emptyList()
        _streamState.value = StreamResolutionState.ContactingServer
        _isResolvingStreams.value = true

        activeStreamJob = viewModelScope.launch(Dispatchers.IO) {
            val progress = followResolution()
            try {
                // A timeout returns null here instead of throwing, so whatever streams arrived
                // within the 60 s are kept, and the empty check below decides between Failed and
                // Resolved.
                withTimeoutOrNull(60_000L) { MovieStreamsLoader(this@DetailsViewModel, movie)(this) }
                _streamState.value = resolvedOrFailed()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                Log.e(TAG, "Stream resolution failed", t)
                _streamState.value = StreamResolutionState.Failed(t.message ?: "Unknown error")
            } finally {
                progress.cancel()
                // A cancelled job was replaced or reset, and the flag is no longer its own to clear.
                if (isActive) _isResolvingStreams.value = false
            }
        }
    }

    // ── Resolve episode streams ───────────────────────────────────────────────
    fun loadEpisodeStreams(season: Int, episode: Int) {
        val movie = currentMovie ?: return
        // Unlike loadMovieStreams there is no guard here: picking another episode always cancels
        // the running job and starts over.
        activeStreamJob?.cancel()
        _liveStreams.value = emptyList()
        _streamState.value = StreamResolutionState.ContactingServer
        _isResolvingStreams.value = true

        activeStreamJob = viewModelScope.launch(Dispatchers.IO) {
            val progress = followResolution()
            try {
                withTimeoutOrNull(60_000L) { loadEpisodeStreams(this@DetailsViewModel, movie, season, episode) }
                _streamState.value = resolvedOrFailed()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                Log.e(TAG, "Episode stream resolution failed", t)
                _streamState.value = StreamResolutionState.Failed(t.message ?: "Unknown error")
            } finally {
                progress.cancel()
                // A cancelled job was replaced or reset, and the flag is no longer its own to clear.
                if (isActive) _isResolvingStreams.value = false
            }
        }
    }

    /**
     * Moves streamState on while a resolution runs: to ExtractingSources once the first link is in,
     * and to BypassingProtection while none has come by the time the resolver turns to its WebView
     * fallback (3 s). Only a loading state is replaced, so the final state always stands. Unconfined, it
     * moves on within the update that brings the first link, before the resolution can end.
     */
    private fun CoroutineScope.followResolution(): Job = launch(Dispatchers.Unconfined) {
        if (withTimeoutOrNull(3_000L) { _liveStreams.first { it.isNotEmpty() } } == null) {
            _streamState.compareAndSet(StreamResolutionState.ContactingServer, StreamResolutionState.BypassingProtection)
            _liveStreams.first { it.isNotEmpty() }
        }
        _streamState.update {
            if (it is StreamResolutionState.ContactingServer || it is StreamResolutionState.BypassingProtection) StreamResolutionState.ExtractingSources else it
        }
    }

    /** Resolved with the best stream (the list is kept best first), or Failed when none was found. */
    private fun resolvedOrFailed(): StreamResolutionState = _liveStreams.value.let { streams ->
        if (streams.isEmpty()) StreamResolutionState.Failed("No streams found")
        else StreamResolutionState.Resolved(streams.first(), streams)
    }

    // ── Reset stream state ────────────────────────────────────────────────────
    fun resetStreamState() {
        // A cancelled job's finally block leaves isResolvingStreams alone, so it is cleared here.
        activeStreamJob?.cancel()
        activeStreamJob = null
        _liveStreams.value = emptyList()
        _streamState.value = StreamResolutionState.Idle
        _isResolvingStreams.value = false
    }
}
