package com.ellania.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Wraps composable content in a callable object that passes the modifier it gets straight through
 * to that content.
 */
private class SidebarWrapperContent(
    private val content: @Composable (Modifier) -> Unit,
) {
    @Composable
    operator fun invoke(contentModifier: Modifier) {
        content(contentModifier)
    }
}
