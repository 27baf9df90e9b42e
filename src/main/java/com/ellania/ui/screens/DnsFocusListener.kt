/*
 * Records the DNS item's requester as last focused whenever that item or a descendant gains focus.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

internal class DnsFocusListener(
    private val dnsFr: FocusRequester,
    private val lastFocusedFr: MutableState<FocusRequester>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Focus loss is ignored, so the stored requester keeps its previous value.
        if (it.hasFocus) {
            lastFocusedFr.value = dnsFr
        }
    }
}
