/*
 * Each call creates a new Compose integer state whose starting value is -1.
 */
package com.ellania.ui.nav

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object LastFocusedTmdbIdInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(-1)
}
