package com.ellania.repository

import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one page of cached movies as a Flow<List<Movie>>.
 *
 * @param isPreFiltered  true  = the upstream rows are already filtered by stream availability
 *                        false = each movie's stored stream availability is checked
 */
internal class PagedMoviesFlow(
    private val upstream: Flow<List<CachedMovie>>,
    private val isPreFiltered: Boolean,
    private val repository: TmdbRepository,
    private val mediaType: String,
) : Flow<List<Movie>> {
    /**
     * Upstream is collected lazily, once per collector; nothing runs until collect is called.
     */
    override suspend fun collect(collector: FlowCollector<List<Movie>>) {
        // Each emission becomes one page list, filtered per isPreFiltered and the verified
        // snapshot.
        upstream.collect(PagedMoviesCollector(collector, isPreFiltered, repository, mediaType))
    }
}
