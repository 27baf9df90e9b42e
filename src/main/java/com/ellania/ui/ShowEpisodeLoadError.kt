/*
 * Shows a short "Error loading episode" toast on the given activity.
 */
package com.ellania.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showEpisodeLoadError(activity: PlayerActivity) {
    Toast.makeText(activity, "Error loading episode", Toast.LENGTH_SHORT).show()
}
