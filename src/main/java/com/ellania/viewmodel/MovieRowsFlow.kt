package com.ellania.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class MovieRowsFlow(
    private val flows: Array<Flow<List<*>>>,
    private val viewModel: MainViewModel
) : Flow<List<HomeRow>> {
    /**
     * The order of the flows array decides which row each list fills. Nothing is emitted until
     * every source has produced a value.
     */
    override suspend fun collect(collector: FlowCollector<List<HomeRow>>) {
        val combiner = MovieRowsCombiner(viewModel)
        // Rebuilds the movie rows from the latest value of every source flow
        combineTransform<List<*>, List<HomeRow>>(*flows) { lists ->
            combiner.invoke(this, lists)
        }.collect(collector)
    }
}
