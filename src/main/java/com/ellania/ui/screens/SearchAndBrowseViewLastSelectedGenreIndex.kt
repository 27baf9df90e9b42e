/*
 * Factory giving a fresh MutableState holding -1, a value no non-negative index equals.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SearchAndBrowseViewLastSelectedGenreIndex : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(-1)
}
