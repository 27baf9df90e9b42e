package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class SidebarFocusProperties(private val sidebarFocusRequester: FocusRequester?) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Without a sidebar requester, pressing left uses the default focus search.
        focusProperties.left = sidebarFocusRequester ?: FocusRequester.Default
    }
}
