/*
 * Turns one combined snapshot of fourteen source lists into home rows: each slot is cast by
 * position to a list of Movie, passed to the view model's buildMovieRows, and the built rows are
 * emitted to the collector.
 */
package com.ellania.viewmodel

import com.ellania.model.Movie
import kotlinx.coroutines.flow.FlowCollector

class MovieRowsCombiner(
    private val viewModel: MainViewModel
) {
    /**
     * Array order must match buildMovieRows' parameter order; fewer than fourteen entries throws
     * an index error.
     */
    suspend fun invoke(
        collector: FlowCollector<List<HomeRow>>,
        lists: Array<List<*>>
    ) {
        collector.emit(
            viewModel.buildMovieRows(
                lists[0] as List<Movie>,
                lists[1] as List<Movie>,
                lists[2] as List<Movie>,
                lists[3] as List<Movie>,
                lists[4] as List<Movie>,
                lists[5] as List<Movie>,
                lists[6] as List<Movie>,
                lists[7] as List<Movie>,
                lists[8] as List<Movie>,
                lists[9] as List<Movie>,
                lists[10] as List<Movie>,
                lists[11] as List<Movie>,
                lists[12] as List<Movie>,
                lists[13] as List<Movie>
            )
        )
    }
}
