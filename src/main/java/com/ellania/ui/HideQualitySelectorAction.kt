/*
 * Closes the quality selector by setting its shared flag to false when invoked.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class HideQualitySelectorAction(
    private val showQualitySelector: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showQualitySelector.value = false
    }
}
