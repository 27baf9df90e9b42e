package com.ellania.scraper

import x2.r_2
import x2.s_2

/**
 * Suspends until the gatekeeper stage and then the BitLaunch stage have
 * both completed.
 */
internal suspend fun awaitGatekeeperThenBitLaunch(
    gatekeeperDone: r_2,
    bitlaunchDone: r_2,
) {
    (gatekeeperDone as s_2).s()
    (bitlaunchDone as s_2).s()
}
