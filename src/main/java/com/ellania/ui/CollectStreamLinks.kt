/*
 * Runs the repository's stream flow for the activity's movie, season and episode through one
 * collector. That collector shares the buffer, the flags and the fallback job holder with its
 * caller.
 */
package com.ellania.ui

import com.ellania.model.Movie
import com.ellania.repository.TmdbRepository
import com.ellania.scraper.QualityTier
import com.ellania.scraper.StreamLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/** Collects the streams produced by [TmdbRepository.getStreamLinkFlow], feeding each one to a
 *  [StreamLinkCollector]. */
internal suspend fun CoroutineScope.collectStreamLinks(
    repo: TmdbRepository,
    movie: Movie,
    activity: PlayerActivity,
    collectedLinks: MutableList<StreamLink>,
    playerStarted: Ref.BooleanRef,
    firstEmissionAt: Ref.LongRef,
    preferredTier: QualityTier?,
    fallbackJob: Ref.ObjectRef<Job?>
) {
    // collect suspends until the flow finishes. Passing this scope means any fallback timer the
    // collector launches runs in the caller's scope.
    repo.getStreamLinkFlow(movie, activity.seasonNum, activity.episodeNum).collect(
        StreamLinkCollector(collectedLinks, playerStarted, firstEmissionAt, preferredTier, fallbackJob, this, activity)
    )
}
