/*
 * Collecting this flow collects the upstream through a TopFiveTvCollector, so every emitted list
 * holds at most five items.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TopFiveTvFlow<T>(private val upstream: Flow<List<T>>) : Flow<List<T>> {
    override suspend fun collect(collector: FlowCollector<List<T>>) {
        upstream.collect(TopFiveTvCollector(collector))
    }
}
