package com.ellania.model

/** A playable link as the view models hand it to the UI: the scraper's [com.ellania.scraper.StreamLink]. */
typealias StreamingLink = com.ellania.scraper.StreamLink
