/*
 * Focus-properties callback that cancels any upward focus move out of the element it is applied
 * to.
 */
package com.ellania.ui.screens

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

@OptIn(ExperimentalComposeUiApi::class)
internal object BlockUpFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.up = FocusRequester.Cancel
    }
}
