package com.ellania.ui

import android.widget.Toast
import x2.CoroutineScope

/**
 * Shows a short toast only; resolving and error state stay untouched.
 */
private suspend fun CoroutineScope.showEpisodeLoadError(activity: PlayerActivity) {
    Toast.makeText(activity, "Error loading episode", Toast.LENGTH_SHORT).show()
}
