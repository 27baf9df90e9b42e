/*
 * Renders the TMDb entry of a lazy settings list, whose description depends on whether a custom
 * API key is stored. The item attaches the first-item focus requester and passes it, with the
 * shared last-focused state, to a focus listener. Its click handler is built around the mutable
 * flag for the key dialog.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

internal class SettingsTmdbSectionContent(
    private val firstItemFocusRequester: FocusRequester,
    private val customTmdbApiKey: State<String?>,
    private val lastFocusedFr: MutableState<FocusRequester>,
    private val showTmdbKeyDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = "TMDb Settings") {
            // Null and empty strings both count as no key, so an empty entry shows the default-key
            // text.
            val hasTmdbKey = !customTmdbApiKey.value.isNullOrEmpty()
            // Both callbacks are wrapped in remember, so their objects are created once and reused
            // rather than rebuilt on every recomposition.
            SettingsLinkItem(
                label = "Custom TMDb API Key",
                description = if (hasTmdbKey) "Custom key set" else "Leave empty to use the default API key provided with the app",
                modifier = Modifier
                    .focusRequester(firstItemFocusRequester)
                    .onFocusChanged(remember { FirstItemFocusListener(firstItemFocusRequester, lastFocusedFr) }),
                onClick = remember { ShowTmdbKeyAction(showTmdbKeyDialog) }
            )
        }
    }
}
