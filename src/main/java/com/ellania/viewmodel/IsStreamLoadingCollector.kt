/*
 * Emits a loading flag: true for ContactingServer, ExtractingSources or BypassingProtection, and
 * false for every other state, Resolved included.
 */
package com.ellania.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class IsStreamLoadingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<StreamResolutionState> {
    override suspend fun emit(state: StreamResolutionState) { 
        downstream.emit(state is StreamResolutionState.ContactingServer || state is StreamResolutionState.ExtractingSources || state is StreamResolutionState.BypassingProtection)
    }
}
