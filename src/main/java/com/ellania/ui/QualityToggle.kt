/*
 * Flips whether the quality selector is shown. Opening it cancels the controls' auto-hide, and
 * closing it shows the controls again.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class QualityToggle(
    private val onCancelHideControls: () -> Unit,
    private val onShowControls: () -> Unit,
    private val showQualitySelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showQualitySelector.value = !showQualitySelector.value
        if (showQualitySelector.value) {
            onCancelHideControls()
        } else {
            onShowControls()
        }
    }
}
