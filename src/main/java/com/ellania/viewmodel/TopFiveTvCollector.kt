/*
 * Emits each incoming list downstream cut to at most five items, so eight become five.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class TopFiveTvCollector<T>(
    private val downstream: FlowCollector<List<T>>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        downstream.emit(value.take(5))
    }
}
