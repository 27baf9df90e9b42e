/*
 * Factory returning a new, independent MutableState<String> on every invocation, initially empty.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SearchAndBrowseViewLocalQuery : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
