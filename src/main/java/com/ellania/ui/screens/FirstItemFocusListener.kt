/*
 * A focus-change callback that remembers the first item as the last focused element.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

internal class FirstItemFocusListener(private val firstItemFocusRequester: FocusRequester, private val lastFocusedFr: MutableState<FocusRequester>) : (FocusState) -> Unit {
	override fun invoke(it: FocusState) {
		// Only gaining focus updates the shared state, and losing focus leaves it unchanged.
		if (it.hasFocus) lastFocusedFr.value = firstItemFocusRequester
	}
}
