/*
 * Feeds the home screen of a movie and TV browser from one ViewModel. At construction, init starts
 * one long-lived collector per repository category and one for the watch-history database, and
 * each collector writes its latest list into its own private MutableStateFlow. The combine
 * pipelines movieRows and tvRows read those flows and rebuild the whole row list through
 * buildMovieRows or buildTvRows whenever any of them changes. The hero flows take the first
 * trending item, and ambientBackdrop follows focus after a debounce. Focus and tab state come in
 * through the small setters at the bottom, and the continue-watching list is shared by both row
 * sets.
 */
package com.ellania.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellania.AggregatorApplication
import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Home-screen state holder. Holds the selected tab, the last-focused id and
 * the raw per-category lists, and exposes the derived rows and hero items.
 */
class MainViewModel : ViewModel() {

    /**
     * A single repository instance is shared by every loader below. It exists before init runs,
     * because Kotlin runs property initializers and init blocks in textual order.
     */
    private val repository = TmdbRepository()

    /**
     * The home screen starts on HomeTab.MOVIES, and only setTab changes it.
     */
    private val _selectedTab = MutableStateFlow(HomeTab.MOVIES)
    val selectedTab = _selectedTab.asStateFlow()

    /**
     * Holds -1 until setLastFocusedId is first called. Nothing in this class reads it, so it only
     * carries the id between the caller's writes and reads.
     */
    private val _lastFocusedId = MutableStateFlow(-1)
    val lastFocusedId = _lastFocusedId.asStateFlow()

    // Raw per-category movie lists, filled by the collectors started in init.
    private val _trendingMovies = MutableStateFlow<List<Movie>>(emptyList())
    /**
     * Every category flow starts empty, so its row is skipped by the builders until the matching
     * collector delivers a non-empty list.
     */
    private val _topRatedMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _nowPlayingMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _upcomingMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _actionMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _dramaMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _comedyMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _thrillerMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _sciFiMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _horrorMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _romanceMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _animationMovies = MutableStateFlow<List<Movie>>(emptyList())
    private val _crimeMovies = MutableStateFlow<List<Movie>>(emptyList())


    // Public read-only views
    val trendingMovies = _trendingMovies.asStateFlow()
    val topRatedMovies = _topRatedMovies.asStateFlow()
    val nowPlayingMovies = _nowPlayingMovies.asStateFlow()
    val upcomingMovies = _upcomingMovies.asStateFlow()
    val actionMovies = _actionMovies.asStateFlow()
    val dramaMovies = _dramaMovies.asStateFlow()
    val comedyMovies = _comedyMovies.asStateFlow()
    val thrillerMovies = _thrillerMovies.asStateFlow()
    val sciFiMovies = _sciFiMovies.asStateFlow()
    val horrorMovies = _horrorMovies.asStateFlow()
    val romanceMovies = _romanceMovies.asStateFlow()
    val animationMovies = _animationMovies.asStateFlow()
    val crimeMovies = _crimeMovies.asStateFlow()

    // TV Show categories. Same StateFlow pattern as movies.
    private val _trendingTv = MutableStateFlow<List<Movie>>(emptyList())
    /**
     * TV lists are also typed as Movie, so both row builders and the hero flows work on one item
     * type.
     */
    private val _topRatedTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _popularTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _airingTodayTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _dramaTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _comedyTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _sciFiTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _actionAdventureTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _animationTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _crimeTv = MutableStateFlow<List<Movie>>(emptyList())
    private val _mysteryTv = MutableStateFlow<List<Movie>>(emptyList())

    // Streaming network rows.
    private val _netflixOriginals = MutableStateFlow<List<Movie>>(emptyList())
    private val _hboShows = MutableStateFlow<List<Movie>>(emptyList())
    private val _amazonPrime = MutableStateFlow<List<Movie>>(emptyList())
    private val _appleTvPlus = MutableStateFlow<List<Movie>>(emptyList())

    /**
     * Writes to the backing flows happen only in the collectors started from init, and callers get
     * read-only StateFlows.
     */
    val trendingTv = _trendingTv.asStateFlow()
    val topRatedTv = _topRatedTv.asStateFlow()
    val popularTv = _popularTv.asStateFlow()
    val airingTodayTv = _airingTodayTv.asStateFlow()
    val dramaTv = _dramaTv.asStateFlow()
    val comedyTv = _comedyTv.asStateFlow()
    val sciFiTv = _sciFiTv.asStateFlow()
    val actionAdventureTv = _actionAdventureTv.asStateFlow()
    val animationTv = _animationTv.asStateFlow()
    val crimeTv = _crimeTv.asStateFlow()
    val mysteryTv = _mysteryTv.asStateFlow()

    val netflixOriginals = _netflixOriginals.asStateFlow()
    val hboShows = _hboShows.asStateFlow()
    val amazonPrime = _amazonPrime.asStateFlow()
    val appleTvPlus = _appleTvPlus.asStateFlow()

    // Continue watching, loaded from the watch history database.
    internal val _continueWatching = MutableStateFlow<List<Movie>>(emptyList())
    /**
     * The backing flow is internal rather than private, so other code in the module, such as the
     * collector built in loadContinueWatching, can reach it. It feeds both movieRows and tvRows.
     */
    val continueWatching = _continueWatching.asStateFlow()

    // Focus-driven backdrop source; null until an item has been focused.
    private val _focusedItem = MutableStateFlow<Movie?>(null)
    /**
     * Updated on every focus change with no delay. A value equal to the current one is not
     * re-emitted, because StateFlow compares values with equals.
     */
    val focusedItem = _focusedItem.asStateFlow()

    // Ambient backdrop source: the focused item, debounced. A 180ms quiet
    // window lets the backdrop settle once the focus comes to rest.
    @OptIn(FlowPreview::class)
    val ambientBackdrop: StateFlow<Movie?> = _focusedItem
        .debounce(180L)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Each movie appears in at most one row; empty rows are skipped.
    fun buildMovieRows(
        continueWatching: List<Movie>,
        trendingMovies: List<Movie>,
        topRatedMovies: List<Movie>,
        nowPlaying: List<Movie>,
        upcomingMovies: List<Movie>,
        actionMovies: List<Movie>,
        dramaMovies: List<Movie>,
        comedyMovies: List<Movie>,
        thrillerMovies: List<Movie>,
        sciFiMovies: List<Movie>,
        horrorMovies: List<Movie>,
        romanceMovies: List<Movie>,
        animationMovies: List<Movie>,
        crimeMovies: List<Movie>
    ): List<HomeRow> {
        // Rows are appended in a fixed order that differs from the parameter order: continue
        // watching, trending, now playing, top rated, action, drama, comedy, thriller, sci-fi,
        // animation, crime, horror, romance, and upcoming last.
        val rows = mutableListOf<HomeRow>()
        // One set is shared across every row. seen.add returns true only the first time an id is
        // added, so each filter keeps the first occurrence and drops later ones, including repeats
        // inside a single list.
        val seen = mutableSetOf<Int>()

        // Continue watching claims its ids first, so those titles never reappear in later rows.
        val cw = continueWatching.filter { seen.add(it.id) }
        if (cw.isNotEmpty()) rows.add(HomeRow("continue", "Continue Watching", cw))

        // The first trending entry is left out of the row.
        val trendingRest = trendingMovies.drop(1).filter { seen.add(it.id) }
        // The dropped first entry is the one movieHeroItems shows, and its id is not added to
        // seen, so it can still appear in a later row. Example: continue is [5] and trending is
        // [9, 5, 7]. Then drop(1) gives [5, 7], and 5 is already seen, so the row is [7] while 9
        // remains free for Now Playing.
        if (trendingRest.isNotEmpty()) rows.add(HomeRow("trending_movies", "Trending Movies", trendingRest))

        val nowPlayingList = nowPlaying.filter { seen.add(it.id) }
        if (nowPlayingList.isNotEmpty()) rows.add(HomeRow("now_playing", "Now Playing", nowPlayingList))

        val topRatedList = topRatedMovies.filter { seen.add(it.id) }
        if (topRatedList.isNotEmpty()) rows.add(HomeRow("top_movies", "Top Rated", topRatedList))

        val actionList = actionMovies.filter { seen.add(it.id) }
        if (actionList.isNotEmpty()) rows.add(HomeRow("genre_action", "Action", actionList))

        val dramaList = dramaMovies.filter { seen.add(it.id) }
        if (dramaList.isNotEmpty()) rows.add(HomeRow("genre_drama", "Drama", dramaList))

        val comedyList = comedyMovies.filter { seen.add(it.id) }
        if (comedyList.isNotEmpty()) rows.add(HomeRow("genre_comedy", "Comedy", comedyList))

        val thrillerList = thrillerMovies.filter { seen.add(it.id) }
        if (thrillerList.isNotEmpty()) rows.add(HomeRow("genre_thriller", "Thriller", thrillerList))

        val sciFiList = sciFiMovies.filter { seen.add(it.id) }
        if (sciFiList.isNotEmpty()) rows.add(HomeRow("genre_scifi", "Sci-Fi", sciFiList))

        val animationList = animationMovies.filter { seen.add(it.id) }
        if (animationList.isNotEmpty()) rows.add(HomeRow("genre_animation", "Animation", animationList))

        val crimeList = crimeMovies.filter { seen.add(it.id) }
        if (crimeList.isNotEmpty()) rows.add(HomeRow("genre_crime", "Crime", crimeList))

        val horrorList = horrorMovies.filter { seen.add(it.id) }
        if (horrorList.isNotEmpty()) rows.add(HomeRow("genre_horror", "Horror", horrorList))

        val romanceList = romanceMovies.filter { seen.add(it.id) }
        if (romanceList.isNotEmpty()) rows.add(HomeRow("genre_romance", "Romance", romanceList))

        val upcomingList = upcomingMovies.filter { seen.add(it.id) }
        // Upcoming is filtered last, so it keeps only titles no earlier row has taken. If every
        // upcoming id is already seen, the row is left out.
        if (upcomingList.isNotEmpty()) rows.add(HomeRow("upcoming_movies", "More to Discover", upcomingList))

        // The result is empty when every input is empty or fully removed by deduplication.
        return rows
    }

    /**
     * Because combine receives more than five flows, it passes the latest values as an array, so
     * lists[i] follows this argument order. The array is matched to buildMovieRows by position, so
     * reordering either side mislabels rows. StateFlows always hold a value, so the first list is
     * built at once from the empty seeds. Eagerly starts collection in viewModelScope immediately.
     */
    val movieRows: StateFlow<List<HomeRow>> = combine(
        _continueWatching, _trendingMovies, _topRatedMovies, _nowPlayingMovies, _upcomingMovies,
        _actionMovies, _dramaMovies, _comedyMovies, _thrillerMovies, _sciFiMovies,
        _horrorMovies, _romanceMovies, _animationMovies, _crimeMovies
    ) { lists ->
        buildMovieRows(
            lists[0], lists[1], lists[2], lists[3], lists[4], lists[5], lists[6],
            lists[7], lists[8], lists[9], lists[10], lists[11], lists[12], lists[13]
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Same dedup and empty-row rules as buildMovieRows.
    fun buildTvRows(
        continueWatching: List<Movie>,
        trendingTv: List<Movie>, topRatedTv: List<Movie>, popularTv: List<Movie>,
        airingTodayTv: List<Movie>, dramaTv: List<Movie>, comedyTv: List<Movie>,
        sciFiTv: List<Movie>, actionAdventureTv: List<Movie>, animationTv: List<Movie>,
        crimeTv: List<Movie>, mysteryTv: List<Movie>, netflixOriginals: List<Movie>,
        hboShows: List<Movie>, amazonPrime: List<Movie>, appleTvPlus: List<Movie>
    ): List<HomeRow> {
        val rows = mutableListOf<HomeRow>()
        // The same seen-set scheme applies here: the first row to claim an id keeps it, and the
        // order below decides which row gets a show that appears in several lists.
        val seen = mutableSetOf<Int>()

        val cw = continueWatching.filter { seen.add(it.id) }
        if (cw.isNotEmpty()) rows.add(HomeRow("continue", "Continue Watching", cw))

        // The first trending entry is left out of the row.
        val trendingRest = trendingTv.drop(1).filter { seen.add(it.id) }
        // As with movies, the first trending show is kept for tvHeroItems and its id stays out of
        // seen.
        if (trendingRest.isNotEmpty()) rows.add(HomeRow("trending_tv", "Trending Series", trendingRest))

        val airingTodayList = airingTodayTv.filter { seen.add(it.id) }
        if (airingTodayList.isNotEmpty()) rows.add(HomeRow("airing_today", "Airing Today", airingTodayList))

        val popularList = popularTv.filter { seen.add(it.id) }
        if (popularList.isNotEmpty()) rows.add(HomeRow("popular_tv", "Popular Series", popularList))

        val topRatedList = topRatedTv.filter { seen.add(it.id) }
        if (topRatedList.isNotEmpty()) rows.add(HomeRow("top_tv", "Top Rated", topRatedList))

        val dramaList = dramaTv.filter { seen.add(it.id) }
        if (dramaList.isNotEmpty()) rows.add(HomeRow("genre_drama_tv", "Drama", dramaList))

        val sciFiList = sciFiTv.filter { seen.add(it.id) }
        if (sciFiList.isNotEmpty()) rows.add(HomeRow("genre_scifi_tv", "Sci-Fi & Fantasy", sciFiList))

        val actionAdventureList = actionAdventureTv.filter { seen.add(it.id) }
        if (actionAdventureList.isNotEmpty()) rows.add(HomeRow("genre_actionadv_tv", "Action & Adventure", actionAdventureList))

        val comedyList = comedyTv.filter { seen.add(it.id) }
        if (comedyList.isNotEmpty()) rows.add(HomeRow("genre_comedy_tv", "Comedy", comedyList))

        val animationList = animationTv.filter { seen.add(it.id) }
        if (animationList.isNotEmpty()) rows.add(HomeRow("genre_animation_tv", "Animation", animationList))

        val mysteryList = mysteryTv.filter { seen.add(it.id) }
        if (mysteryList.isNotEmpty()) rows.add(HomeRow("genre_mystery_tv", "Mystery", mysteryList))

        val crimeList = crimeTv.filter { seen.add(it.id) }
        if (crimeList.isNotEmpty()) rows.add(HomeRow("genre_crime_tv", "Crime", crimeList))

        // Streaming-network rows: same dedup, same empty-skip.
        val netflixList = netflixOriginals.filter { seen.add(it.id) }
        // Network rows come after all genre rows, so a show already placed in a genre row is
        // dropped from its network row. A network row disappears entirely when all of its shows
        // were taken earlier.
        if (netflixList.isNotEmpty()) rows.add(HomeRow("netflix_originals", "Netflix Originals", netflixList))

        val hboList = hboShows.filter { seen.add(it.id) }
        if (hboList.isNotEmpty()) rows.add(HomeRow("hbo_shows", "HBO Shows", hboList))

        val amazonList = amazonPrime.filter { seen.add(it.id) }
        if (amazonList.isNotEmpty()) rows.add(HomeRow("amazon_prime", "Amazon Prime", amazonList))

        val appleList = appleTvPlus.filter { seen.add(it.id) }
        if (appleList.isNotEmpty()) rows.add(HomeRow("apple_tv_plus", "Apple TV+", appleList))

        // Row order is continue watching, trending, airing today, popular, top rated, drama,
        // sci-fi, action and adventure, comedy, animation, mystery, crime, and then the four
        // network rows.
        return rows
    }

    /**
     * Sixteen sources are matched to buildTvRows by array position. Continue watching comes from
     * the same flow as in movieRows, so a history change rebuilds both row lists.
     */
    val tvRows: StateFlow<List<HomeRow>> = combine(
        _continueWatching, _trendingTv, _topRatedTv, _popularTv, _airingTodayTv, _dramaTv,
        _comedyTv, _sciFiTv, _actionAdventureTv, _animationTv, _crimeTv, _mysteryTv,
        _netflixOriginals, _hboShows, _amazonPrime, _appleTvPlus
    ) { lists ->
        buildTvRows(
            lists[0], lists[1], lists[2], lists[3], lists[4], lists[5], lists[6], lists[7],
            lists[8], lists[9], lists[10], lists[11], lists[12], lists[13], lists[14], lists[15]
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * take(1) yields an empty list while trending is empty and a single item otherwise. That item
     * is the one dropped from the trending row.
     */
    val movieHeroItems: StateFlow<List<Movie>> = _trendingMovies
        .map { movies -> movies.take(1) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The same single-item rule applies to TV, taken from the trending TV flow.
     */
    val tvHeroItems: StateFlow<List<Movie>> = _trendingTv
        .map { shows -> shows.take(1) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * One collector launch per TMDB movie category.
     */
    private fun loadAllMovieCategories() {
        // Each launch collects for as long as its repository flow keeps emitting, and every
        // emission replaces the whole list. An exception ends only that one coroutine and is
        // swallowed, so the category keeps its last value, or stays empty with its row hidden.
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getTrendingMoviesFlow().collect { movies -> _trendingMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getTopRatedMoviesFlow().collect { movies -> _topRatedMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getNowPlayingMoviesFlow().collect { movies -> _nowPlayingMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getUpcomingMoviesFlow().collect { movies -> _upcomingMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getActionMoviesFlow().collect { movies -> _actionMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getDramaMoviesFlow().collect { movies -> _dramaMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getComedyMoviesFlow().collect { movies -> _comedyMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getThrillerMoviesFlow().collect { movies -> _thrillerMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getSciFiMoviesFlow().collect { movies -> _sciFiMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getHorrorMoviesFlow().collect { movies -> _horrorMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getRomanceMoviesFlow().collect { movies -> _romanceMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getAnimationMoviesFlow().collect { movies -> _animationMovies.value = movies } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getCrimeMoviesFlow().collect { movies -> _crimeMovies.value = movies } } catch (_: Exception) {}
        }
    }

    /**
     * One collector launch per TMDB TV category.
     */
    private fun loadAllTvCategories() {
        // TV lists follow the movie loader pattern: one independent coroutine on Dispatchers.IO
        // per list, failures swallowed without logging, and the last delivered list kept.
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getTrendingTvFlow().collect { shows -> _trendingTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getTopRatedTvFlow().collect { shows -> _topRatedTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getPopularTvFlow().collect { shows -> _popularTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getAiringTodayTvFlow().collect { shows -> _airingTodayTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getDramaTvFlow().collect { shows -> _dramaTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getComedyTvFlow().collect { shows -> _comedyTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getSciFiTvFlow().collect { shows -> _sciFiTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getActionAdventureTvFlow().collect { shows -> _actionAdventureTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getAnimationTvFlow().collect { shows -> _animationTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getCrimeTvFlow().collect { shows -> _crimeTv.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getMysteryTvFlow().collect { shows -> _mysteryTv.value = shows } } catch (_: Exception) {}
        }
    }

    /**
     * Network lists load the same way and feed only tvRows.
     */
    private fun loadAllProviderCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getNetflixOriginalsFlow().collect { shows -> _netflixOriginals.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getHboShowsFlow().collect { shows -> _hboShows.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getAmazonPrimeFlow().collect { shows -> _amazonPrime.value = shows } } catch (_: Exception) {}
        }
        viewModelScope.launch(Dispatchers.IO) {
            try { repository.getAppleTvPlusFlow().collect { shows -> _appleTvPlus.value = shows } } catch (_: Exception) {}
        }
    }

    /**
     * This block sits after every property initializer, so all flows and the repository exist
     * before the loaders launch. The derived flows are already collecting eagerly and react to the
     * first writes.
     */
    init {
        // Seed the verified ids from disk first, then refresh them in a child job.
        viewModelScope.launch(Dispatchers.IO) {
            // syncVerifiedIds is launched only after this call returns, so the refresh always
            // starts after the disk seed. The child inherits Dispatchers.IO and is cancelled with
            // viewModelScope.
            repository.seedVerifiedIdsFromDisk()
            launch { repository.syncVerifiedIds() }
        }

        // Run each category load in isolation so one failure doesn't block others.
        loadContinueWatching()
        // These calls only launch coroutines and return at once, so init does not wait for any
        // network or database work.
        loadAllMovieCategories()
        loadAllTvCategories()
        loadAllProviderCategories()
    }

    /**
     * Runs in its own coroutine, separate from the category loaders, and hands each list the DAO
     * flow emits to a ContinueWatchingCollector built around this ViewModel.
     */
    private fun loadContinueWatching() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // With no database available, the coroutine simply ends and continue watching
                // stays empty, which removes that row from both row lists.
                val database = AggregatorApplication.database ?: return@launch
                // Collection continues while viewModelScope is active and the DAO flow keeps
                // emitting.
                database.watchHistoryDao().getContinueWatching()
                    .collect(ContinueWatchingCollector(this@MainViewModel))
            } catch (e: Exception) {
                // Unlike the category loaders, this path logs failures under TAG before the
                // coroutine ends.
                Log.e(TAG, "Error loading history", e)
            }
        }
    }

    /**
     * Called on every focus move, but ambientBackdrop only follows once focus rests. Example: A is
     * focused at 0 ms, B at 100 ms and C at 250 ms, then nothing more. Only C reaches
     * ambientBackdrop, at 430 ms.
     */
    fun onItemFocused(movie: Movie) {
        _focusedItem.value = movie
    }

    /**
     * Stores the id as given, with no check against the loaded lists.
     */
    fun setLastFocusedId(id: Int) {
        _lastFocusedId.value = id
    }

    /**
     * Only changes selectedTab. Both row lists keep updating whichever tab is shown.
     */
    fun setTab(tab: HomeTab) {
        _selectedTab.value = tab
    }

    /**
     * TAG labels the log output from loadContinueWatching.
     */
    companion object {
        private const val TAG = "MainViewModel"
    }
}
