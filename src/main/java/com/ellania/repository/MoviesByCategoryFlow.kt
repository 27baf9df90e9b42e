/*
 * Turns a flow of cached category rows into a flow of stub Movie lists. Collecting
 * MoviesByCategoryFlow subscribes upstream with a CachedCategoryCollector. That collector filters
 * each emitted list by stored stream availability and maps the rows that remain to Movie objects
 * tagged with mediaType. The DAO lookup runs for every row on every emission, so each upstream
 * list is checked against the availability stored at that moment.
 */
package com.ellania.repository

import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-wraps the cached category rows of [mediaType] as [Movie] items.
 */
internal class MoviesByCategoryFlow(
    private val upstream: Flow<List<CachedMovie>>,
    private val repository: TmdbRepository,
    private val mediaType: String,
) : Flow<List<Movie>> {
    override suspend fun collect(collector: FlowCollector<List<Movie>>) {
        upstream.collect(CachedCategoryCollector(collector, repository, mediaType))
    }
}

/** Drops movies known to have no stream and converts the rest to stub [Movie]s. */
private class CachedCategoryCollector(
    private val downstream: FlowCollector<List<Movie>>,
    private val repository: TmdbRepository,
    private val mediaType: String,
) : FlowCollector<List<CachedMovie>> {
    override suspend fun emit(value: List<CachedMovie>) {
        // Only rows whose stored value equals 0 are dropped, and any other result keeps the movie.
        val movies = value.filter { repository.streamAvailabilityDao.getHasStream(it.id) != 0 }
        downstream.emit(
            movies.map { movie ->
                Movie(
                    movie.id,
                    movie.title.orEmpty(),
                    null,
                    movie.overview,
                    movie.posterPath,
                    movie.backdropPath,
                    movie.voteAverage,
                    movie.releaseDate,
                    mediaType,
                    true,
                    true,
                )
            },
        )
    }
}
