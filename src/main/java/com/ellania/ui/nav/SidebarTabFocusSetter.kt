/*
 * Stores each FocusRequester it receives in shared mutable state, so readers of that state see the
 * most recently set requester.
 */
package com.ellania.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class SidebarTabFocusSetter(
    private val activeSidebarTabFr: MutableState<FocusRequester>,
) : (FocusRequester) -> Unit {
    override fun invoke(requester: FocusRequester) {
        activeSidebarTabFr.value = requester
    }
}
