/*
 * Wraps an upstream list flow so each collector receives at most five items per emission.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TopFiveFlow<T>(private val upstream: Flow<List<T>>) : Flow<List<T>> {
    override suspend fun collect(collector: FlowCollector<List<T>>) {
        upstream.collect(TopFiveCollector(collector))
    }
}
