package com.ellania.repository

import android.util.Log
import com.ellania.AggregatorApplication
import com.google.gson.JsonObject
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import com.ellania.model.TmdbResponse
import com.ellania.model.Video
import com.ellania.network.ApiClient
import com.ellania.network.TmdbApiService
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class TmdbRepository {

    private val api: TmdbApiService = ApiClient.tmdbService

    // Gatekeeper backend service
    internal val gatekeeper: com.ellania.network.GatekeeperApiService = ApiClient.gatekeeperService

    // Lazily created stream resolver and DAOs
    internal val streamResolver: com.ellania.scraper.StreamResolver by lazy {
        StreamResolverFactory()
    }
    private val cachedMovieDao: com.ellania.data.local.CachedMovieDao by lazy {
        // The database is opened on first access, not when the repository is built.
        com.ellania.data.local.AppDatabase.getDatabase(com.ellania.AggregatorApplication.appContext).cachedMovieDao()
    }
    internal val streamAvailabilityDao: com.ellania.data.local.StreamAvailabilityDao by lazy {
        com.ellania.data.local.AppDatabase.getDatabase(com.ellania.AggregatorApplication.appContext).streamAvailabilityDao()
    }

    /**
     * Check stream availability for a batch of ids on the IO dispatcher.
     */
    private suspend fun batchCheckStreams(ids: List<Int>, mediaType: String): Map<Int, Boolean> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val response = com.ellania.network.ApiClient.gatekeeperService.batchCheckStreams(ids, mediaType)
            if (response.isSuccessful && response.body() != null) {
                val statusMap = response.body()!!.statuses
                // Sync catalog_movies: mark as DEAD any movie the backend says has no streams
                try {
                    // Only ids the backend reports as false are marked DEAD; ids missing from the
                    // map keep their local status.
                    val deadIds = statusMap.filter { !it.value }.keys.toList()
                    if (deadIds.isNotEmpty()) {
                        cachedMovieDao.updateBatchCatalogStatus(deadIds, com.ellania.data.local.AppDatabase.CATALOG_STATUS_DEAD)
                    }
                } catch (e: Exception) {
                    // A local database failure is only logged, so callers still get the backend
                    // statuses.
                    Log.w(TAG, "Failed to update local catalog status for DEAD movies", e)
                }
                statusMap
            } else {
                // A failed response or a null body throws, so the rows keep their cached titles.
                throw java.io.IOException("Failed to batch check streams from backend: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during batch stream check", e)
            throw e
        }
    }



    /**
     * Fetch items from gatekeeper while ensuring a minimum number of items pass the filter.
     */
    private suspend fun fetchWithMinCount(
        mediaType: String,
        minCount: Int = 7,
        maxPages: Int = 3,

        pageFetcher: suspend (Int) -> TmdbResponse
    ): List<Movie> {
        val allMovies = ArrayList<Movie>()
        val seenIds = LinkedHashSet<Int>()
        
        for (page in 1..maxPages) {
            try {
                val response = pageFetcher(page)
                
                // Add new items to raw pool
                for (movie in response.results) {
                    // add() returns false for an id already seen, so an id repeated on a later
                    // page is kept once, in its first position.
                    if (seenIds.add(movie.id)) {
                        allMovies.add(movie)
                    }
                }

                // Filter collected raw movies
                val verified = filterMoviesWithStreams(allMovies, mediaType)
                
                // Check criteria
                if (verified.size >= minCount) {
                    return verified
                }

                // If empty response, stop fetching
                if (response.results.isEmpty()) break
                if (response.results.size < 20) break // A page with fewer than 20 items is the last one
                
            } catch (e: Exception) {
                // Failures from fetching or reading a page, or from the stream check, land here.
                // After the break, the pool is filtered once more, which is another backend call;
                // if page 1 failed the pool is empty and no call is made.
                Log.e(TAG, "Error fetching page $page for $mediaType", e)
                // Stop fetching on the first failure
                break
            }
        }
        
        // Return whatever we found, filtered
        return filterMoviesWithStreams(allMovies, mediaType)
    }

    /**
     * Filter a list of movies to only those with active stream sources.
     * Checks all IDs at once with a single batch request.
     */
    private suspend fun filterMoviesWithStreams(movies: List<Movie>, mediaType: String): List<Movie> {
        if (movies.isEmpty()) return movies

        // Single batch check
        val ids = movies.map { it.id }
        val statuses = batchCheckStreams(ids, mediaType)

        // Return only those that are explicitly true
        return movies.filter { movie ->
            val isAlive = statuses[movie.id] == true
            // Only kept movies are flagged; the flags are set on the caller's Movie objects
            // themselves.
            if (isAlive) {
                movie.isPlayable = true
                movie.isVerified = true
            }
            isAlive
        }
    }

    /**
     * first() reads the key's current value and stops collecting.
     */
    private suspend fun getApiKey(): String = AppPreferences.getCurrentTmdbApiKey(com.ellania.AggregatorApplication.appContext).first()

    // ── Action Genre Flows (pre-filtered by the gatekeeper) ────────────

    suspend fun getActionMoviesFlow(): Flow<List<Movie>> =
        getMoviesByCategoryPaged("genre_action", "movie", isPreFiltered = true) { page ->
            gatekeeper.getMoviesByGenre("28", page)
        }

    suspend fun getActionAdventureTvFlow(): Flow<List<Movie>> =
        getMoviesByCategoryPaged("genre_actionadv_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTvByGenre("10759", page)
        }

    suspend fun getAiringTodayTvFlow() = getMoviesByCategoryPaged("airing_today_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getAiringTodayTv(page) }

    suspend fun getAmazonPrimeFlow() = getMoviesByCategoryPaged("amazon_prime", "tv") { page -> api.discoverTvByNetwork(getApiKey(), "1024", page) }

    suspend fun getAnimationMoviesFlow() = getMoviesByCategoryPaged("genre_animation", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("16", page) }

    suspend fun getAnimationTvFlow() = getMoviesByCategoryPaged("genre_animation_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("16", page) }

    suspend fun getAppleTvPlusFlow() = getMoviesByCategoryPaged("apple_tv_plus", "tv") { page -> api.discoverTvByNetwork(getApiKey(), "2552", page) }

    /**
     * Fetch streaming links for a movie.
     */
    suspend fun getBestStreamLink(movie: Movie): Pair<StreamLink?, List<StreamLink>> {
        // Any mediaType other than "tv", including null, is resolved as a movie.
        val type = if (movie.mediaType == "tv") "tv" else "movie"

        // Enforce original title
        val searchTitle = movie.originalTitle.takeIf { !it.isNullOrBlank() } ?: movie.title

        return try {
            android.util.Log.d("TmdbRepository", "📋 getBestStreamLink: title='${movie.title}' originalTitle='${movie.originalTitle}' → searchTitle='$searchTitle'")
            // year is the first four characters of the date, e.g. "2019-05-02" gives
            // "2019". A null date gives "".
            val result = streamResolver.resolve(
                tmdbId = movie.id,
                type = type,
                title = searchTitle,
                year = (movie.releaseDate ?: "").take(4)
            )
            android.util.Log.d("TmdbRepository", "Best validated stream: ${result.bestStream?.source} (${result.bestStream?.quality})")
            Pair(result.bestStream, result.allStreams)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation must be rethrown before the generic catch below; otherwise a cancelled
            // coroutine would be swallowed and reported as an empty result.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving streams for ${movie.title}", e)
            // Any failure gives a null best stream and an empty list, which callers see the same
            // as finding no streams.
            Pair(null, emptyList())
        }
    }

    suspend fun getBestTvStreamLink(movie: Movie, season: Int, episode: Int): Pair<StreamLink?, List<StreamLink>> {
        return try {
            val result = streamResolver.resolve(
                tmdbId = movie.id,
                type = "tv",
                season = season,
                episode = episode,
                title = movie.originalTitle.takeIf { !it.isNullOrBlank() } ?: movie.title,
                year = (movie.releaseDate ?: "").take(4)
            )
            Pair(result.bestStream, result.allStreams)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown for the same reason as in getBestStreamLink, so cancellation still
            // propagates.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving TV streams for ${movie.title}", e)
            Pair(null, emptyList())
        }
    }

    /*
     * Genre rows come pre-filtered from the gatekeeper, while the HBO row queries TMDB discovery
     * directly with an API key and is not marked pre-filtered.
     */
    // =========================================================================
    // COMEDY
    // =========================================================================
    suspend fun getComedyMoviesFlow() = getMoviesByCategoryPaged("genre_comedy", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("35", page) }
    /**
     * The "_tv" suffix keeps this category key distinct from the comedy movie key, even though
     * both use genre "35".
     */
    suspend fun getComedyTvFlow() = getMoviesByCategoryPaged("genre_comedy_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("35", page) }

    // =========================================================================
    // CRIME
    // =========================================================================
    suspend fun getCrimeMoviesFlow() = getMoviesByCategoryPaged("genre_crime", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("80", page) }
    suspend fun getCrimeTvFlow() = getMoviesByCategoryPaged("genre_crime_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("80", page) }

    // =========================================================================
    // DRAMA
    // =========================================================================
    suspend fun getDramaMoviesFlow() = getMoviesByCategoryPaged("genre_drama", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("18", page) }
    suspend fun getDramaTvFlow() = getMoviesByCategoryPaged("genre_drama_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("18", page) }

    // =========================================================================
    // HBO
    // =========================================================================
    suspend fun getHboShowsFlow() = getMoviesByCategoryPaged("hbo_shows", "tv") { page ->
        api.discoverTvByNetwork(getApiKey(), "49", page)
    }

    // =========================================================================
    // HORROR
    // =========================================================================
    suspend fun getHorrorMoviesFlow() = getMoviesByCategoryPaged("genre_horror", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("27", page) }

    /**
     * Returns null on any failure, including the API key lookup.
     */
    suspend fun getMovieDetails(movieId: Int): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            api.getMovieDetails(movieId, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching full movie details for $movieId", e)
            null
        }
    }

    suspend fun getMovieTrailers(movieId: Int): List<Video> = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            // Keeps only YouTube trailers, matching both fields case-insensitively; any failure
            // yields an empty list.
            api.getMovieVideos(movieId, apiKey).results.filter {
                it.site.equals("YouTube", ignoreCase = true) && it.type.equals("Trailer", ignoreCase = true)
            }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching trailers for $movieId", e)
            emptyList<Video>()
        }
    }

    fun getMoviesByCategory(category: String, mediaType: String, fetcher: suspend () -> TmdbResponse): Flow<List<Movie>> = flow {
        // 1. Emit from cache (one-shot)
        val flow = cachedMovieDao.getMoviesByCategory(category)

        try {
            // Takes one snapshot of the category flow; the same flow is collected again in step 3,
            // so the DAO query runs twice.
            val cached = flow.firstOrNull() ?: emptyList()
            // Cached movies known to have no stream are left out of the snapshot
            val nonStreamingIds = cached.filter {
                // Only a stored value of 0 excludes a movie; any other value, including none
                // recorded, keeps it in the snapshot.
                streamAvailabilityDao.getHasStream(it.id) == 0
            }.map { it.id }.toSet()

            val emitting = cached.filter { it.id !in nonStreamingIds }.map {
                Movie(
                    id = it.id,
                    title = it.title.orEmpty(),
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType,
                    isPlayable = true,
                    isVerified = true
                )
            }
            // An empty snapshot is not emitted, so collectors see no empty list before the network
            // result.
            if (emitting.isNotEmpty()) emit(emitting)
        } catch (e: Exception) {
            // A snapshot failure is only logged, so the network step still runs.
            Log.e("TmdbRepository", "Error getting cache snapshot", e)
        }

        // 2. Fetch from API and update cache
        try {
            val response = fetcher()
            val filtered = filterMoviesWithStreams(response.results, mediaType)
            val cachedMovies = filtered.map {
                CachedMovie(
                    id = it.id,
                    category = category,
                    title = it.title,
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType
                )
            }
            Log.d("TmdbRepository", "Updating cache for category: $category with ${cachedMovies.size} items")
            // The old rows are deleted before the new ones are inserted, so movies no longer
            // returned disappear from the category. If the insert then fails, the category stays
            // empty.
            cachedMovieDao.deleteByCategory(category)
            cachedMovieDao.insertMovies(cachedMovies)
        } catch (e: Exception) {
            // Any failure in the fetch or filter leaves the cache unchanged, and step 3 still
            // emits the existing rows.
            Log.e("TmdbRepository", "Network fetch failed for $category", e)
        }

        // 3. Get the latest from DB
        flow.map { cachedList ->
            cachedList.map {
                Movie(
                    id = it.id,
                    title = it.title.orEmpty(),
                    name = null,
                    overview = it.overview,
                    posterPath = it.posterPath,
                    backdropPath = it.backdropPath,
                    voteAverage = it.voteAverage,
                    releaseDate = it.releaseDate,
                    mediaType = mediaType,
                    isPlayable = true, // Mark cached items as having streams since they were filtered before caching
                    isVerified = true
                )
            }
        }.collect(this)
    }

    fun getMoviesByCategoryPaged(
        category: String,
        mediaType: String,
        isPreFiltered: Boolean = false,
        pageFetcher: suspend (Int) -> TmdbResponse
    ): Flow<List<Movie>> = flow {
        // Step 1: Emit cached data first (Fast UI)
        val cacheFlow = cachedMovieDao.getMoviesByCategory(category)
        try {
            // firstOrNull reads a single snapshot, and a cache flow that completes without
            // emitting counts as an empty list.
            val cachedEntities = cacheFlow.firstOrNull() ?: emptyList()
            // The snapshot is read once for this pass, so null lets every cached id through the
            // verified check.
            val verified = verifiedSnapshot()
            val cachedMovies = cachedEntities
                .filter { if (isPreFiltered) verified?.contains(it.id) ?: true else (streamAvailabilityDao.getHasStream(it.id) != 0 && (verified?.contains(it.id) ?: true)) }
                .map { entity ->
                    Movie(
                        id = entity.id,
                        title = entity.title.orEmpty(),
                        overview = entity.overview,
                        posterPath = entity.posterPath,
                        backdropPath = entity.backdropPath,
                        voteAverage = entity.voteAverage,
                        releaseDate = entity.releaseDate,
                        mediaType = mediaType,
                        isPlayable = true,
                        isVerified = true
                    )
                }
            // Nothing is emitted for an empty cache, so the UI gets no empty list before the
            // network result.
            if (cachedMovies.isNotEmpty()) {
                emit(cachedMovies)
            }
        } catch (e: Exception) {
            // A cache read failure is only logged, so the network refresh below still runs.
            Log.e("TmdbRepository", "Error getting cache snapshot", e)
        }

        // Step 2: Fetch from the network and refresh the cache
        try {
            // Pre-filtered categories load page 1 only and are marked playable and verified
            // without a stream check.
            val allNetworkMovies = if (isPreFiltered) {
                val res = pageFetcher(1)
                res.results.forEach { it.mediaType = mediaType; it.isPlayable = true; it.isVerified = true }
                res.results
            } else {
                // Asks for at least 7 movies over at most 3 pages.
                fetchWithMinCount(mediaType, 7, 3, pageFetcher)
            }
            
            // Prepare entities for the cache
            val entitiesToSave = allNetworkMovies.map { movie ->
                CachedMovie(
                    id = movie.id,
                    category = category,
                    title = movie.title,
                    overview = movie.overview,
                    posterPath = movie.posterPath,
                    backdropPath = movie.backdropPath,
                    voteAverage = movie.voteAverage,
                    releaseDate = movie.releaseDate,
                    mediaType = mediaType
                )
            }
            
            Log.d("TmdbRepository", "Updating cache for category: $category with ${entitiesToSave.size} items")
            
            // Replace the category's cached entries; the cache flow below picks up the change.
            cachedMovieDao.deleteByCategory(category)
            // The delete runs only after a successful fetch, so a failed fetch leaves the old
            // cached entries in place.
            cachedMovieDao.insertMovies(entitiesToSave)
            
        } catch (e: Exception) {
            // The failure is swallowed so the flow goes on to Step 3 and keeps serving the cache.
            Log.e("TmdbRepository", "Network fetch failed for $category", e)
            
        }

        // Step 3: Stay open and emit updates reactively from the cache
        // This ensures that whenever insertMovies is called, the UI updates
        emitAll(
            cacheFlow.map { entities ->
                val verified = verifiedSnapshot()
                // The verified set is re-read on every cache emission, so ids verified later
                // appear on the next change.
                entities
                    .filter { if (isPreFiltered) verified?.contains(it.id) ?: true else (streamAvailabilityDao.getHasStream(it.id) != 0 && (verified?.contains(it.id) ?: true)) }
                    .map { 
                        // playable and verified are set to true because the filter above has
                        // already applied both checks.
                        Movie(
                            id = it.id,
                            title = it.title.orEmpty(),
                            overview = it.overview,
                            posterPath = it.posterPath,
                            backdropPath = it.backdropPath,
                            voteAverage = it.voteAverage,
                            releaseDate = it.releaseDate,
                            mediaType = mediaType,
                            isPlayable = true,
                            isVerified = true
                        )
                    }
            }
        )
    }

    /**
     * Shares the genre lookup with other media types by passing "movie" as the type.
     */
    suspend fun getMoviesByGenre(genreId: String, page: Int): Result<List<Movie>> =
        getItemsByGenre("movie", genreId, page)

    suspend fun getMysteryTvFlow() =
        getMoviesByCategoryPaged("genre_mystery_tv", "tv", true) { page ->
            gatekeeper.getTvByGenre("9648", page)
        }

    /**
     * Unlike the other feeds, this one calls the TMDB API directly with the API key instead of the
     * gatekeeper, and leaves the third flag unset.
     */
    suspend fun getNetflixOriginalsFlow() =
        getMoviesByCategoryPaged("netflix_originals", "tv") { page ->
            // "213" is the network id of Netflix
            api.discoverTvByNetwork(getApiKey(), "213", page)
        }

    /**
     * Reads the DAO on Dispatchers.IO so the lookup stays off the calling dispatcher, and returns
     * a Set for fast membership checks.
     */
    suspend fun getNoStreamIds(): Set<Int> = withContext(Dispatchers.IO) {
        try {
            streamAvailabilityDao.getNoStreamIds().filterNotNull().toSet()
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error loading no-stream IDs", e)
            // On any failure, this returns an empty set, which looks the same as having no
            // recorded IDs; the error is only logged.
            emptySet()
        }
    }

    suspend fun getNowPlayingMoviesFlow() =
        getMoviesByCategoryPaged("now_playing", "movie", true) { page ->
            gatekeeper.getNowPlayingMovies(page)
        }

    suspend fun getPopularTvFlow() =
        getMoviesByCategoryPaged("popular_tv", "tv", true) { page ->
            gatekeeper.getPopularTv(page)
        }

    suspend fun getRomanceMoviesFlow() =
        getMoviesByCategoryPaged("genre_romance", "movie", true) { page ->
            gatekeeper.getMoviesByGenre("10749", page)
        }

    suspend fun getSciFiMoviesFlow() =
        getMoviesByCategoryPaged("genre_scifi", "movie", true) { page ->
            gatekeeper.getMoviesByGenre("878", page)
        }

    suspend fun getSciFiTvFlow() =
        getMoviesByCategoryPaged("genre_scifi_tv", "tv", true) { page ->
            gatekeeper.getTvByGenre("10765", page)
        }

    /**
     * Returns a [Flow] from the stream resolver for the given title,
     * optionally for one season and episode.
     */
    fun getStreamLinkFlow(movie: Movie, season: Int? = null, episode: Int? = null) = kotlin.run {
        android.util.Log.d("TmdbRepository", "getStreamLinkFlow: id=${movie.id} title='${movie.title}' originalTitle='${movie.originalTitle}' mediaType=${movie.mediaType}")
        // Any media type other than "tv", including null, is resolved as a movie.
        val mediaType = if (movie.mediaType == "tv") "tv" else "movie"
        val primaryTitle = movie.originalTitle?.takeIf { it.isNotBlank() } ?: movie.title
        // Null when the original title is missing, blank or the same as the title, so a second
        // search title is only passed when it differs.
        val titleFallback = if (primaryTitle != movie.title) movie.title else null
        // Takes the year prefix of the release date, e.g. "2019-05-30" gives "2019". A missing
        // date gives "".
        val titleYear = movie.releaseDate?.take(4) ?: ""
        streamResolver.resolveAsFlow(movie.id, mediaType, season, episode, primaryTitle, titleFallback, titleYear)
    }

    /** One-shot stream link resolution without progress reporting. */
    suspend fun getStreamLinks(movie: Movie): List<com.ellania.scraper.StreamLink> {
        android.util.Log.d("TmdbRepository", "Resolving stream links for: ${movie.title} (TMDb ID: ${movie.id})")
        return try {
            val mediaType = if (movie.mediaType == "tv") "tv" else "movie"
            // Build search title from TMDb local data.
            val primaryTitle = movie.originalTitle?.takeIf { it.isNotBlank() } ?: movie.title
            android.util.Log.d("TmdbRepository", "📋 title='${movie.title}' originalTitle='${movie.originalTitle}' → searchTitle='$primaryTitle'")
            val titleYear = movie.releaseDate?.take(4) ?: ""
            val result = streamResolver.resolve(movie.id, mediaType, title = primaryTitle, year = titleYear)
            android.util.Log.d("TmdbRepository", "Resolved ${result.allStreams.size} link(s) for ${movie.title}")
            result.allStreams
        } catch (e: CancellationException) {
            throw e // propagate structured concurrency cancellation
        } catch (e: Exception) {
            android.util.Log.e("TmdbRepository", "Error resolving links for ${movie.title}", e)
            // Any failure yields an empty list, so callers see the same result for an error and
            // for no links.
            emptyList()
        }
    }

    suspend fun getThrillerMoviesFlow(): Flow<List<Movie>> {
        return getMoviesByCategoryPaged("genre_thriller", "movie", isPreFiltered = true) { page ->
            gatekeeper.getMoviesByGenre("53", page)
        }
    }

    suspend fun getTopRatedMoviesFlow(): Flow<List<Movie>> {
        return getMoviesByCategoryPaged("top_rated", "movie", isPreFiltered = true) { page ->
            gatekeeper.getTopRatedMovies(page)
        }
    }

    suspend fun getTopRatedTvFlow(): Flow<List<Movie>> {
        return getMoviesByCategoryPaged("top_rated_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTopRatedTv(page)
        }
    }

    /** Non-paged trending movies — uses TMDB API directly (no gatekeeper pre-filter) */
    suspend fun getTrendingMovies(): Result<List<com.ellania.model.Movie>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getTrendingMovies(getApiKey())
            Result.success(response.results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- Trending Movies ---
    // Paged Gatekeeper Trending Movies
    suspend fun getTrendingMoviesFlow(): Flow<List<Movie>> {
        // The lambda is given each page number to fetch, and getMoviesByCategoryPaged decides
        // which pages are requested.
        return getMoviesByCategoryPaged("trending", "movie", isPreFiltered = true) { page ->
            gatekeeper.getTrendingMovies(page = page)
        }
    }

    // --- TV Trending (Gatekeeper) ---
    suspend fun getTrendingTvFlow(): Flow<List<Movie>> {
        return getMoviesByCategoryPaged("trending_tv", "tv", isPreFiltered = true) { page ->
            gatekeeper.getTrendingTv(page = page)
        }
    }



    // --- TV Metadata ---
    suspend fun getTvDetails(tvId: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        // getApiKey runs inside the try, so a key failure is logged and returns null, the same as
        // a failed request.
        try {
            val apiKey = getApiKey()
            val result = api.getTvDetails(tvId, apiKey)
            val seasonsArray = result.getAsJsonArray("seasons")
            // A response without a seasons array logs 0 seasons rather than failing, and the JSON
            // is returned unchanged.
            Log.d("TmdbRepository", "✅ TV Details loaded for $tvId: ${seasonsArray?.size() ?: 0} seasons")
            result
        } catch (e: Exception) {
            Log.e("TmdbRepository", "❌ Error fetching TV details for $tvId", e)
            null
        }
    }

    suspend fun getTvSeasonDetails(tvId: Int, season: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        // Returns null on any failure, so a missing season and a failed request look the same to
        // callers.
        try {
            val apiKey = getApiKey()
            api.getTvSeasonDetails(tvId, season, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching Season $season for $tvId", e)
            null
        }
    }

    suspend fun getTvTrailers(tvId: Int): List<com.ellania.model.Video> = withContext(Dispatchers.IO) {
        // Any failure, including one from getApiKey, yields an empty list, so callers cannot tell
        // an error from a show with no trailers.
        try {
            val apiKey = getApiKey()
            // Substring matches, ignoring case, so only entries whose site contains "YouTube" and
            // whose type contains "Trailer" are kept. Other types, such as teasers, are dropped.
            api.getTvVideos(tvId, apiKey).results.filter { it.site.contains("YouTube", ignoreCase = true) && it.type.contains("Trailer", ignoreCase = true) }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching TV trailers for $tvId", e)
            emptyList()
        }
    }

    // TV Credits
    suspend fun getTvCredits(tvId: Int): com.google.gson.JsonObject? = withContext(Dispatchers.IO) {
        try {
            val apiKey = getApiKey()
            api.getTvCredits(tvId, apiKey)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Error fetching TV credits for $tvId", e)
            null
        }
    }

    suspend fun getUpcomingMoviesFlow(): Flow<List<Movie>> {
        // Mapping Upcoming -> Popular via Gatekeeper
        return getMoviesByCategoryPaged("popular", "movie", isPreFiltered = true) { page ->
            gatekeeper.getPopularMovies(page = page)
        }
    }

    /** Returns true if the stream availability of this title was already checked. */
    suspend fun isStreamChecked(tmdbId: Int): Boolean = withContext(Dispatchers.IO) {
        // Any DAO error counts as unchecked, so the title is screened again.
        try { (streamAvailabilityDao.isChecked(tmdbId) ?: 0) > 0 } catch (e: Exception) { false }
    }

    /**
     * Tries to resolve a playable stream URL for a movie and persists the result
     * via [streamAvailabilityDao]. Returns true if a stream is available.
     */
    suspend fun screenMovieStream(movie: Movie): Boolean = withContext(Dispatchers.IO) {
        screenMovieStream(this@TmdbRepository, movie)
    }

    suspend fun searchMovies(query: String, page: Int = 1): Result<List<Movie>> =
        withContext(Dispatchers.IO) {
            /** Group mixed TMDB results by media_type, keep only the items that
             *  [filterMoviesWithStreams] returns for their type, and preserve the
             *  original order. Items without a media type are dropped.
             */
            suspend fun filterMixedResults(results: List<Movie>): List<Movie> {
                val byType = results.withIndex().toList().groupBy { it.value.mediaType }
                val kept = ArrayList<IndexedValue<Movie>>()
                for ((mediaType, items) in byType) {
                    if (mediaType == null) continue
                    val ids = filterMoviesWithStreams(items.map { it.value }, mediaType).map { it.id }.toSet()
                    kept.addAll(items.filter { it.value.id in ids })
                }
                return kept.sortedBy { it.index }.map { it.value }
            }

            try {
                val r = gatekeeper.search(query = query, page = page)
                if (r.results.isNotEmpty()) {
                    // A null isPlayable counts as not verified.
                    return@withContext Result.success(r.results.onEach { it.isVerified = it.isPlayable == true })
                }
                // An empty gatekeeper result falls back to TMDB multi-search.
                val tmdb = api.searchMulti(getApiKey(), query, page)
                Result.success(filterMixedResults(tmdb.results))
            } catch (e: Exception) {
                // Any failure from the gatekeeper or the first TMDB call retries TMDB search once.
                // Only a second failure becomes Result.failure.
                try {
                    val r = api.searchMulti(getApiKey(), query, page)
                    Result.success(filterMixedResults(r.results))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
        }

    /**
     * Seed the verified-ID set from disk cache. An empty disk set leaves the
     * gate unchanged.
     *
     * Non-fatal: a failure while reading the disk data is logged and the gate
     * is left unchanged.
     */
    suspend fun seedVerifiedIdsFromDisk() {
        try {
            val diskIds = AppPreferences.getVerifiedIds(AggregatorApplication.appContext).first()
            // Skipping an empty disk set means a blank cache never clears a set that
            // syncVerifiedIds may already have installed.
            if (diskIds.isNotEmpty()) {
                verifiedIds = diskIds
                Log.d("TmdbRepository", "Seeded ${diskIds.size} verified IDs from disk")
            }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Failed to seed verified IDs from disk (non-fatal)", e)
        }
    }

    /**
     * Fetches the verified IDs from Gatekeeper, updates the static [verifiedIds]
     * gate, persists the set to [AppPreferences] and prunes cached movies that
     * are no longer in the set.
     */
    suspend fun syncVerifiedIds() {
        // Do NOT touch verifiedIds when the fetch fails — last-known-good preserved.
        try {
            // An empty response is skipped like an empty disk set, so it never prunes every cached row.
            val ids = gatekeeper.getVerifiedIds().toSet()
            if (ids.isEmpty()) return
            verifiedIds = ids
            AppPreferences.setVerifiedIds(AggregatorApplication.appContext, ids)
            // Prune cached rows that are no longer in the verified set.
            // Prune failure must not abort the sync (persistence is already
            // done above) — log non-fatally.
            try {
                cachedMovieDao.deleteIdsNotIn(ids)
            } catch (e: Exception) {
                Log.e("TmdbRepository", "Cache prune after sync failed (non-fatal)", e)
            }
            Log.d("TmdbRepository", "Synced ${ids.size} verified IDs from Gatekeeper, pruned stale cache entries")
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Failed to sync verified IDs (using last-known-good)", e)
        }
    }

    /**
     * The gate lives in the companion so all repository instances share one set, replaced whole
     * rather than mutated.
     */
    companion object {
        private const val TAG = "TmdbRepository"

        /**
         * The verified-ID gate. Set by [seedVerifiedIdsFromDisk] and
         * [syncVerifiedIds]. Volatile so writes are visible to readers on
         * other threads.
         */
        @Volatile
        private var verifiedIds: Set<Int> = emptySet()

        /** Membership check against the verified-ID set. */
        fun isVerified(tmdbId: Int): Boolean = verifiedIds.contains(tmdbId)

        /** Snapshot of the verified-ID set, or null while it is empty. */
        fun verifiedSnapshot(): Set<Int>? {
            // Read the volatile field once so the empty check and the returned set are the same
            // instance, even if a sync replaces it in between.
            val set = verifiedIds
            return if (set.isEmpty()) null else set
        }
    }
}
