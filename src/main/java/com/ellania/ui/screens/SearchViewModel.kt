package com.ellania.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellania.analytics.Analytics
import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SearchViewModel : ViewModel() {
    private val repository = TmdbRepository()

    val query = MutableStateFlow("")

    private val _results = MutableStateFlow<List<Movie>>(emptyList())
    val results: StateFlow<List<Movie>> = _results.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val selectedGenre = MutableStateFlow<GenreItem?>(null)

    init {
        // Sync the repository's verified ids on start.
        viewModelScope.launch {
            repository.syncVerifiedIds()
        }

        // Immediate clear when query length is < 2
        viewModelScope.launch {
            // StateFlow replays its current value, so this clears at once for "" and on each short
            // keystroke, without waiting for the debounce.
            query.collect { q ->
                if (q.length < 2) {
                    _results.value = emptyList()
                    _isLoading.value = false
                }
            }
        }

        // Searches run one at a time in this collector. A new query waits until the current search
        // returns or hits the 8-second cap. A repeated query is dropped only while its results still
        // stand, so one typed again after a short one cleared them is searched again.
        viewModelScope.launch(Dispatchers.IO) {
            query
                .debounce(250)
                .distinctUntilChanged { old, new -> old == new && _results.value.isNotEmpty() }
                .filter { it.length >= 2 }
                .collect { q ->
                    withContext(Dispatchers.Main) {
                        _isLoading.value = true
                    }
                    // Give up on the search after 8 seconds; failures and timeouts yield an empty list
                    val res = withTimeoutOrNull(8000) {
                        repository.searchMovies(q).getOrDefault(emptyList())
                    } ?: emptyList()

                    withContext(Dispatchers.Main) {
                        // A query shortened below two characters meanwhile keeps its cleared list.
                        if (query.value.length >= 2) _results.value = res
                        _isLoading.value = false
                        // Failures and timeouts are tracked with a count of 0, the same as no
                        // matches.
                        Analytics.trackSearch(q, res.size)
                    }
                }
        }
    }
}
