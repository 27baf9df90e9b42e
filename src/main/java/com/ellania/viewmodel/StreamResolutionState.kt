/*
 * Closed set of stream resolution states: Idle, three in-progress stages, Resolved with the chosen
 * link plus the full list, or Failed with a reason.
 */
package com.ellania.viewmodel

import com.ellania.scraper.StreamLink

sealed class StreamResolutionState {
    object Idle : StreamResolutionState()
    object BypassingProtection : StreamResolutionState()
    object ContactingServer : StreamResolutionState()
    object ExtractingSources : StreamResolutionState()
    data class Resolved(val stream: StreamLink, val allStreams: List<StreamLink>) : StreamResolutionState()
    data class Failed(val reason: String) : StreamResolutionState()
}
