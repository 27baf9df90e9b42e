package com.ellania.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class TvRowsFlow(
    private val flows: Array<Flow<List<*>>>,
    private val viewModel: MainViewModel
) : Flow<List<HomeRow>> {
    /**
     * The array order must match TvRowsCombiner's indexes. Emission starts only after every flow
     * has produced at least one value.
     */
    override suspend fun collect(collector: FlowCollector<List<HomeRow>>) {
        val combiner = TvRowsCombiner(viewModel)
        // Rebuilds the TV rows from the latest value of every source flow
        combineTransform<List<*>, List<HomeRow>>(*flows) { lists ->
            combiner.invoke(this, lists)
        }.collect(collector)
    }
}
