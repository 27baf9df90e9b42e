/*
 * Sets canFocus to true on whatever focus properties it receives.
 */
package com.ellania.ui.screens

import androidx.compose.ui.focus.FocusProperties

internal object CanFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.canFocus = true
    }
}
