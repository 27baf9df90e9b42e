/*
 * Turns each resolution state into a nullable link: Resolved passes its stream downstream, and
 * every other state passes null.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import com.ellania.scraper.StreamLink

class BestStreamCollector(private val downstream: FlowCollector<StreamLink?>) : FlowCollector<StreamResolutionState> {
    override suspend fun emit(state: StreamResolutionState) { 
        downstream.emit(if (state is StreamResolutionState.Resolved) state.stream else null)
    }
}
