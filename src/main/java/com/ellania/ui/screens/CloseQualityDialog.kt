/*
 * Callback that hides the quality dialog by setting its shown flag to false.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseQualityDialog(private val showQualityDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showQualityDialog.value = false }
}
