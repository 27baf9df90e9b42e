package com.ellania.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.ellania.data.local.QualityPreference

/**
 * Emits the **Playback** `SettingsSection` with the "Default video quality" link, whose subtitle
 * shows the current [preferredQuality]. Focusing the link records [qualityPrefFr] in
 * [lastFocusedFr]; clicking it sets [showQualityDialog] to open the quality picker.
 */
@Composable
fun LazyItemScope.PlaybackSettingsItem(
    qualityPrefFr: FocusRequester,
    preferredQuality: State<QualityPreference>,
    lastFocusedFr: MutableState<FocusRequester?>,
    showQualityDialog: MutableState<Boolean>,
) {
    SettingsSection(title = "Playback") {
        // Reading preferredQuality.value here recomposes the subtitle whenever the preference
        // changes. Storing qualityPrefFr on focus lets focus return to this row later.
        SettingsLinkItem(
            label = "Default video quality",
            description = "Currently: ${preferredQuality.value.displayLabel()}",
            modifier = Modifier
                .focusRequester(qualityPrefFr)
                .onFocusChanged { if (it.hasFocus) lastFocusedFr.value = qualityPrefFr },
        ) {
            // Only raises the dialog flag; this item never changes preferredQuality itself.
            showQualityDialog.value = true
        }
    }
}
