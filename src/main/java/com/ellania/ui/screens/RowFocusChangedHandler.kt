/*
 * Stores rowIndex + 1 as the last focused lazy-list index so it lands after the hero item; the
 * card index and requester are ignored.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

private class RowFocusChangedHandler(
    private val rowIndex: Int,
    private val lastFocusedLazyIndex: MutableIntState
) : (Int, FocusRequester) -> Unit {
    override fun invoke(cardIndex: Int, requester: FocusRequester) {
        lastFocusedLazyIndex.intValue = rowIndex + 1
    }
}
