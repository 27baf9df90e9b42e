/*
 * Function object that creates a new StreamResolver from the application context on each call.
 */
package com.ellania.repository

import com.ellania.AggregatorApplication
import com.ellania.scraper.StreamResolver

internal object StreamResolverFactory : () -> StreamResolver {
    override fun invoke(): StreamResolver = StreamResolver(AggregatorApplication.appContext)
}
