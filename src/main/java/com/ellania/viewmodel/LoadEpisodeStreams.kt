/*
 * Collects one episode's stream links into the view model's live list, dropping URLs already
 * present and re-sorting the list by quality rank after each addition.
 */
package com.ellania.viewmodel

import com.ellania.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

suspend fun CoroutineScope.loadEpisodeStreams(viewModel: DetailsViewModel, movie: Movie, season: Int, episode: Int) {
    // This suspends until the link flow completes. For example, a second link from source X with a
    // new URL is stored as "X (Server 2)", and a "1080p" link ranks 4, above a "720p" link at 3.
    viewModel.repository.getStreamLinkFlow(movie, season, episode)
        .collect { stream ->
            // Skip known URLs, number repeated sources as extra servers, keep the best quality first
            viewModel._liveStreams.update { current -> if (current.any { it.url == stream.url }) return@update current; val c = current.count { it.source.substringBefore(" (Server") == stream.source }; val source = if (c > 0) "${stream.source} (Server ${c + 1})" else stream.source; (current + stream.copy(source = source)).sortedByDescending { s -> s.quality.lowercase().trim().let { q -> when { q.contains("4k") || q.contains("2160") -> 5; q.contains("1080") -> 4; q.contains("720") -> 3; q.contains("480") -> 2; q.contains("360") -> 1; else -> 0 } } } }
        }
}
