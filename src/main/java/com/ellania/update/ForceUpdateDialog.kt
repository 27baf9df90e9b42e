/*
 * Shows a full-screen, non-dismissable update dialog driven entirely by the caller's `updateState`
 * and `downloadProgress`. The title, version line and optional release notes stay fixed while the
 * area below them changes with the state: an update button, a percentage with a bar, an installer
 * spinner, or an error with a retry button. The update and retry buttons share one
 * `FocusRequester`, and a state-keyed effect moves focus to whichever of them is on screen. Button
 * clicks only call back to the caller; the dialog never changes its own state.
 */
package com.ellania.update

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellania.ui.components.ActionButton
import com.ellania.ui.theme.CinemaColors

@Composable
fun ForceUpdateDialog(
    updateInfo: UpdateInfo,
    updateState: UpdateState,
    downloadProgress: Float,
    onUpdateClick: () -> Unit,
    onRetryClick: () -> Unit,
) {
    // `remember` keeps one requester across recompositions, so the effect and whichever button is
    // composed refer to the same object.
    val focusRequester = remember { FocusRequester() }

    // The empty `onDismissRequest` and both disabled dismiss flags mean the user cannot close the
    // dialog; it goes away only when the caller stops composing it. Turning off the platform
    // default width lets the overlay `Box` fill the whole window.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress    = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Focus the action button whenever the state shows one
        LaunchedEffect(updateState) {
            // Focus is requested only in the two states that compose a button with this requester.
            // Requesting focus while nothing is attached throws. The effect is in the dialog's own
            // composition and runs after it, so the button for the new state is already attached.
            if (updateState == UpdateState.PROMPT || updateState == UpdateState.FAILED) {
                // The effect is keyed on `updateState`, so it restarts on every state change. For
                // example, moving from DOWNLOADING to FAILED puts focus on Retry without any extra
                // input.
                focusRequester.requestFocus()
            }
        }

        // Full-size scrim that centres the card; the tap detector takes taps that miss the card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CinemaColors.overlay)
                // Consume all pointer events so nothing bleeds through
                .pointerInput(Unit) { detectTapGestures { } },
            contentAlignment = Alignment.Center,
        ) {
            // The background comes before the padding, so the rounded surface also covers the 40dp
            // inset. Children that fill the width get 500 − 2 × 40 = 420dp.
            Column(
                modifier = Modifier
                    .width(500.dp)
                    .background(CinemaColors.surface, RoundedCornerShape(20.dp))
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "Update Required",
                    color = CinemaColors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(Modifier.height(6.dp))

                // Shows `versionName` as it is given, with no formatting.
                Text(
                    text = "Version ${updateInfo.versionName} is now available",
                    color = CinemaColors.accentRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // `isNotBlank` treats empty or whitespace-only notes as absent. In that case the
                // 20dp spacer is skipped as well, so no gap is left behind.
                if (updateInfo.releaseNotes.isNotBlank()) {
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = updateInfo.releaseNotes,
                        color = CinemaColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }

                // Fixed gap between the header block and the state-specific area below it.
                Spacer(Modifier.height(32.dp))

                // Only four states draw anything here. Any other value of `updateState` leaves the
                // area under the 32dp spacer empty.
                when (updateState) {
                    UpdateState.PROMPT -> {
                        // This is one of the two places the shared requester is attached. It must
                        // stay here for the PROMPT focus request to find a target.
                        ActionButton(
                            text        = "Update Now",
                            accentColor = CinemaColors.accentRed,
                            onClick     = onUpdateClick,
                            modifier    = Modifier
                                .fillMaxWidth()
                                .height(54.dp)
                                .focusRequester(focusRequester),
                        )
                    }

                    UpdateState.DOWNLOADING -> {
                        // `downloadProgress` is treated as a fraction from 0 to 1. For example,
                        // 0.427 × 100 = 42.7, and `toInt` truncates it to 42, so the text reads
                        // "Downloading… 42%".
                        Text(
                            text = "Downloading… ${(downloadProgress * 100).toInt()}%",
                            color = CinemaColors.textSecondary,
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The bar reads the same fraction through its lambda, so the bar and the
                        // percentage text always show the same value.
                        LinearProgressIndicator(
                            progress = { downloadProgress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp),
                            color      = CinemaColors.accentRed,
                            trackColor = CinemaColors.cardSurface,
                        )
                    }

                    // There is no button in this state, so the focus effect skips it and nothing
                    // holds the shared requester.
                    UpdateState.INSTALLING -> {
                        Text(
                            text = "Opening installer…",
                            color = CinemaColors.textSecondary,
                            fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(18.dp))
                        // An indeterminate spinner, because installer progress is not reported to
                        // this dialog.
                        CircularProgressIndicator(
                            modifier    = Modifier.size(34.dp),
                            color       = CinemaColors.accentRed,
                            strokeWidth = 3.dp,
                        )
                    }

                    // Retry calls `onRetryClick`, not `onUpdateClick`, so the caller can handle a
                    // repeat attempt separately from the first one.
                    UpdateState.FAILED -> {
                        Text(
                            text = "Download failed. Please check your connection and try again.",
                            color = CinemaColors.errorRed,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                        )
                        Spacer(Modifier.height(24.dp))
                        // This is the second attachment of the shared requester. It is the focus
                        // target when the state is FAILED.
                        ActionButton(
                            text        = "Retry",
                            accentColor = CinemaColors.accentRed,
                            onClick     = onRetryClick,
                            modifier    = Modifier
                                .fillMaxWidth()
                                .height(54.dp)
                                .focusRequester(focusRequester),
                        )
                    }

                    else -> Unit
                }
            }
        }
    }
}
