/*
 * Handles a picked quality: it hides the selector first, then passes the chosen index to the
 * stream callback.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class QualitySelectedAction(
    private val onStreamSelected: (Int) -> Unit,
    private val showQualitySelector: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        showQualitySelector.value = false
        onStreamSelected(index)
    }
}
