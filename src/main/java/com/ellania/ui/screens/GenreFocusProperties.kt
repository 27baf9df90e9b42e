package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Moves focus up to the search bar and left to the sidebar, if there is one
internal class GenreFocusProperties(
    private val searchBarFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester?
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Up always goes to the search bar, from any row.
        focusProperties.up = searchBarFocusRequester
        // Without a sidebar, Default keeps the normal left move.
        focusProperties.left = sidebarFocusRequester ?: FocusRequester.Default
    }
}
