/*
 * Suspending effect that returns at once when there are no quality tiers; otherwise it waits 80
 * milliseconds, then asks the first row to take focus.
 */
package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusRequester
import com.ellania.scraper.QualityTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.preflightFocusEffect(
  available: List<QualityTier>,
  firstRowFr: FocusRequester,
) {
  if (available.isEmpty()) return
  delay(80)
  // An exception from the focus request is caught and dropped, so a failed request does not reach
  // the coroutine.
  try {
    firstRowFr.requestFocus()
  } catch (e: Exception) {
  }
}
