/*
 * Renders the Real Debrid entry of a lazy settings list, choosing its label and description from
 * the shared connection state. When the item or a descendant gains focus, it writes its own
 * requester into the shared last-focused state. A click either asks the user to confirm a
 * disconnect in a platform dialog, or marks device auth as started and launches it on the supplied
 * coroutine scope.
 */
package com.ellania.ui.screens

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsRealDebridSectionContent(
    private val realDebridFr: FocusRequester,
    private val rdIsConnected: State<Boolean>,
    private val lastFocusedFr: MutableState<FocusRequester>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsViewModel: SettingsViewModel,
    private val rdAuthStarted: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = "Real Debrid") {
            // Reading the state during composition makes this section recompose whenever the
            // connection flag changes.
            val isRdConnected = rdIsConnected.value
            // The focus callback is wrapped in remember, so the same lambda is reused across
            // recompositions instead of being recreated each time.
            SettingsLinkItem(
                label = if (isRdConnected) "Real Debrid ✓ Connected" else "Real Debrid Login",
                description = if (isRdConnected) "Connected to Real Debrid account" else "Connect your Real Debrid account for premium streaming links",
                modifier = Modifier
                    .focusRequester(realDebridFr)
                    .onFocusChanged(remember<(FocusState) -> Unit> {
                        { if (it.hasFocus) lastFocusedFr.value = realDebridFr }
                    }),
                onClick = {
                    // The connection state is read at click time, not at composition time
                    if (rdIsConnected.value) {
                        // AlertDialog needs a Context that can show windows, such as an Activity.
                        // The disconnect coroutine starts only when the positive button is
                        // pressed, and Cancel simply dismisses the dialog.
                        AlertDialog.Builder(context)
                            .setTitle("Disconnect Real Debrid?")
                            .setMessage("You will need to log in again to use Real Debrid streams.")
                            .setPositiveButton("Disconnect") { _, _ ->
                                scope.launch { settingsViewModel.disconnectRd() }
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    } else {
                        // The flag is set synchronously before launching, so the UI already sees
                        // auth as started before the coroutine runs.
                        rdAuthStarted.value = true
                        scope.launch { settingsViewModel.startRdDeviceAuth() }
                    }
                }
            )
        }
    }
}
