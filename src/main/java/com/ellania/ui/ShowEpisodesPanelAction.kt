/*
 * Opens the episodes panel by setting its shared flag to true when invoked.
 */
package com.ellania.ui

import androidx.compose.runtime.MutableState

internal class ShowEpisodesPanelAction(
    private val showEpisodesPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEpisodesPanel.value = true
    }
}
