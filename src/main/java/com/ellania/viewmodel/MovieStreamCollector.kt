package com.ellania.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import com.ellania.scraper.StreamLink

/**
 * Shares loadEpisodeStreams' merge, so both paths keep _liveStreams deduplicated and ordered
 * alike.
 */
class MovieStreamCollector(private val viewModel: DetailsViewModel) : FlowCollector<StreamLink> {
    override suspend fun emit(stream: StreamLink) { 
        // update may rerun this lambda under contention, so it must stay free of side effects.
        // Skip known URLs, number repeated sources as extra servers, keep the best quality first
        viewModel._liveStreams.update { current -> if (current.any { it.url == stream.url }) return@update current; val c = current.count { it.source.substringBefore(" (Server") == stream.source }; val source = if (c > 0) "${stream.source} (Server ${c + 1})" else stream.source; (current + stream.copy(source = source)).sortedByDescending { s -> s.quality.lowercase().trim().let { q -> when { q.contains("4k") || q.contains("2160") -> 5; q.contains("1080") -> 4; q.contains("720") -> 3; q.contains("480") -> 2; q.contains("360") -> 1; else -> 0 } } } }
    }
}
