package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

/**
 * Emits the **Autoplay settings** `SettingsSection` with the "Autoplay next episode" toggle.
 * The toggle state is remembered locally and starts switched on; focusing the toggle records
 * [autoplayFr] in [lastFocusedFr].
 */
@Composable
fun LazyItemScope.AutoplaySettingsItem(
    autoplayFr: FocusRequester,
    lastFocusedFr: MutableState<FocusRequester?>,
) {
    SettingsSection(title = "Autoplay settings") {
        // Plain remember keeps the value only while this item stays composed; once disposed, the
        // toggle starts again at true. Nothing here saves it.
        var autoPlay by remember { mutableStateOf(true) }
        // Subtitle and checked read the same state, so the "On"/"Off" text always matches the
        // switch.
        SettingsToggleItem(
            label = "Autoplay next episode",
            description = if (autoPlay) "On" else "Off",
            checked = autoPlay,
            modifier = Modifier
                .focusRequester(autoplayFr)
                .onFocusChanged { if (it.hasFocus) lastFocusedFr.value = autoplayFr },
            onToggle = { autoPlay = it },
        )
    }
}
