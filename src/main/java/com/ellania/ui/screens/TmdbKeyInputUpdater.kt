/*
 * Text-change callback that stores each new value of the TMDB key field in the shared input state.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

internal class TmdbKeyInputUpdater(private val keyInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { keyInput.value = it }
}
