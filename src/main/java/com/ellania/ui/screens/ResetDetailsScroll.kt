/*
 * Smoothly scrolls the details scroll state back to the top, suspending until the animation
 * finishes.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.resetDetailsScroll(detailsScrollState: ScrollState) {
    detailsScrollState.animateScrollTo(0)
}
