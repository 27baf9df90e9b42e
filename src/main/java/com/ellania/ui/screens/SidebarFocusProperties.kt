package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Moves focus left to the sidebar, if there is one
internal class SidebarFocusProperties(private val sidebarFocusRequester: FocusRequester?) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Without a sidebar requester, pressing left uses the default focus search.
        // With a null sidebar, Default leaves the left move to normal focus search.
        focusProperties.left = sidebarFocusRequester ?: FocusRequester.Default
    }
}
