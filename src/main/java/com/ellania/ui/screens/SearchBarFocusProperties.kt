/*
 * Focus-properties callback that points up-navigation at the search bar requester and leaves every
 * other direction unset here.
 */
package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Moves focus up to the search bar
internal class SearchBarFocusProperties(
    private val searchBarFocusRequester: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.up = searchBarFocusRequester
    }
}
