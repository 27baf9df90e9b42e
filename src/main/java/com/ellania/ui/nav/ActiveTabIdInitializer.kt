/*
 * Each call creates a new Compose mutable state whose starting tab id is "movies".
 */
package com.ellania.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ActiveTabIdInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("movies")
}
