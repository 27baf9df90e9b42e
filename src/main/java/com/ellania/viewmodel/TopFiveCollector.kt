/*
 * Passes each list downstream trimmed to its first five items; shorter lists pass whole.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class TopFiveCollector<T>(
    private val downstream: FlowCollector<List<T>>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        downstream.emit(value.take(5))
    }
}
