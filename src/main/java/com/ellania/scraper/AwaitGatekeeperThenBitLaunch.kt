package com.ellania.scraper

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the gatekeeper stage and then the BitLaunch stage have
 * both completed.
 */
internal suspend fun awaitGatekeeperThenBitLaunch(
    gatekeeperDone: CompletableDeferred<Unit>,
    bitlaunchDone: CompletableDeferred<Unit>,
) {
    gatekeeperDone.await()
    bitlaunchDone.await()
}
