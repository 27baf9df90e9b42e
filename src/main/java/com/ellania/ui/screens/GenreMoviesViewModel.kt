package com.ellania.ui.screens

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import com.ellania.repository.getItemsByGenre

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for paginated genre movie fetching
 */
class GenreMoviesViewModel : ViewModel() {
    private val repository = TmdbRepository()

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Last page appended; 0 means none yet, so the first request is page 1.
     */
    private var currentPage = 0
    private var loadedGenreId = ""
    private var loadedMediaType = ""
    private var hasMore = true
    /** Bumped on every reset and genre change, so a page fetched before it is dropped. */
    private var generation = 0

    fun loadGenre(genreId: String, mediaType: String) {
        // Reset if genre or media type changed
        if (genreId != loadedGenreId || mediaType != loadedMediaType) {
            loadedGenreId = genreId
            loadedMediaType = mediaType
            currentPage = 0
            hasMore = true
            _movies.value = emptyList()
            generation++
            _isLoading.value = false
        }
        
        // Load first page if empty
        if (_movies.value.isEmpty() && !_isLoading.value) {
            loadNextPage()
        }
    }

    fun loadNextPage() {
        // No fetch while one runs, after an empty page, or while no genre is set, as after reset.
        if (_isLoading.value || !hasMore || loadedGenreId.isEmpty()) return
        // Set here, on the caller's thread, so a second call right after this one is turned away.
        _isLoading.value = true
        val fetchGeneration = generation

        viewModelScope.launch(Dispatchers.IO) {
            val nextPage = currentPage + 1
            Log.d("GenreMovies", "Fetching page $nextPage for $loadedMediaType genre '$loadedGenreId'")
            
            val result = repository.getItemsByGenre(loadedMediaType, loadedGenreId, nextPage)
            result.onSuccess { newMovies ->
                Log.d("GenreMovies", "Got ${newMovies.size} movies (page $nextPage)")
                // Applied on the main thread. An empty page ends paging; currentPage advances only
                // on a non-empty page, so a failed page is asked for again on the next call.
                viewModelScope.launch {
                    if (fetchGeneration != generation) return@launch
                    if (newMovies.isEmpty()) {
                        hasMore = false
                    } else {
                        _movies.value = _movies.value + newMovies
                        currentPage = nextPage
                    }
                }
            }
            result.onFailure { 
                Log.e("GenreMovies", "Error on page $nextPage", it)
            }
            // Queued after the success update, so the list and hasMore are set before loading
            // clears. After a reset or genre change, loading is no longer this fetch's to clear.
            viewModelScope.launch {
                if (fetchGeneration == generation) _isLoading.value = false
            }
        }
    }

    fun reset() {
        loadedGenreId = ""
        currentPage = 0
        hasMore = true
        generation++
        _movies.value = emptyList()
        _isLoading.value = false
    }
}
