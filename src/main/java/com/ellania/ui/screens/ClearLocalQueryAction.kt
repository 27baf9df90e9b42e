/*
 * Resets the shared search query to an empty string whenever it is invoked.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

class ClearLocalQueryAction(
    private val localQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        localQuery.value = ""
    }
}
