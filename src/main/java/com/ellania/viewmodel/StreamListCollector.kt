package com.ellania.viewmodel

/**
 * Maps a StreamResolutionState emission to a List<StreamingLink> for the UI.
 * Only Resolved states contribute links; any other state emits an empty list.
 */
internal class StreamListCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<com.ellania.model.StreamingLink>>,
) : kotlinx.coroutines.flow.FlowCollector<StreamResolutionState> {
    override suspend fun emit(value: StreamResolutionState) {
        // Every state emits exactly one list; a non-Resolved state sends an empty list, replacing
        // any links shown before.
        val streams = if (value is StreamResolutionState.Resolved)
            value.allStreams else emptyList()
        downstream.emit(streams)
    }
}
