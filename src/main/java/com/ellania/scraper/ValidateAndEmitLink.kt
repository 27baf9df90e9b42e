package com.ellania.scraper

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ProducerScope

/**
 * Validates [link] and forwards it to [channel] only if it passed.
 * Any failure during validation or emission is ignored.
 */
internal suspend fun StreamResolver.validateAndEmitLink(
    link: StreamLink,
    seenUrls: ConcurrentHashMap<String, Unit>,
    seenDomains: ConcurrentHashMap<String, Unit>,
    channel: ProducerScope<StreamLink>,
) {
    // Exceptions other than cancellation are swallowed so one bad link cannot abort the caller;
    // that link is simply not emitted.
    try {
        if (validator.validateLink(link)) {
            tryEmitLink(seenUrls, seenDomains, channel, link)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}
