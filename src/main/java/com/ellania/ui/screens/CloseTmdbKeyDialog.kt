/*
 * Callback that hides the TMDB key dialog by setting its shown flag to false.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseTmdbKeyDialog(private val showTmdbKeyDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showTmdbKeyDialog.value = false }
}
