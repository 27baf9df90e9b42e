/*
 * Draws a focus-aware button whose label cross-fades when it changes, and maps a stream resolution
 * state to a label and accent colour. resolveButtonLabel reads AnimatedDots, so the labels for
 * in-progress states gain one to three trailing dots that change every half second. The returned
 * pair matches ActionButton's text and accentColor parameters. ActionButton keeps its own focus
 * flag, which drives the scaling, the border and scrolling the button into view.
 */
package com.ellania.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.ui.theme.CinemaColors
import com.ellania.viewmodel.StreamResolutionState
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ActionButton(
    text: String,
    accentColor: Color = CinemaColors.accentRed,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Set only from onFocusChanged; a disabled button can still take focus through focusable() but
    // never scales or gets a border.
    var isFocused by remember { mutableStateOf(false) }
    // Focused and enabled gives 1.06, a 6% enlargement; the scale modifier does not change layout
    // size, so neighbouring items are not pushed aside.
    val scale = if (isFocused && enabled) 1.06f else 1f
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(6.dp))
            .background(if (enabled) accentColor else accentColor.copy(alpha = 0.4f))
            .then(if (isFocused && enabled) Modifier.border(2.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(6.dp)) else Modifier)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                isFocused = state.isFocused
                // Only gaining focus scrolls the button into view; losing focus just clears the
                // flag.
                if (state.isFocused) {
                    // bringIntoView suspends, so it runs in the remembered scope, which is
                    // cancelled when the button leaves composition.
                    scope.launch {
                        bringIntoViewRequester.bringIntoView()
                    }
                }
            }
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier.focusable())
            .padding(horizontal = 28.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // Keyed on the text, so every dot change in a progress label also triggers a fade.
        AnimatedContent(
            targetState = text,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "actionBtnText"
        ) { text ->
            Text(
                text = text,
                color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun AnimatedDots(): String {
    // Cycles 1, 2, 3, 1 and so on.
    var dotCount by remember { mutableStateOf(1) }
    // Starts once when the composable enters composition and loops until it leaves, which cancels
    // the coroutine.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(500)
            dotCount = if (dotCount >= 3) 1 else dotCount + 1
        }
    }
    return ".".repeat(dotCount)
}

@Composable
fun resolveButtonLabel(state: StreamResolutionState): Pair<String, Color> {
    // Called before the when for every state, so the ticker keeps running and recomposing every
    // 500 ms even when the label ignores the dots.
    val dots = AnimatedDots()
    return when (state) {
        is StreamResolutionState.Idle -> "▶  Play" to CinemaColors.accentRed
        is StreamResolutionState.ContactingServer -> "Contacting Server$dots" to CinemaColors.accentBlue
        is StreamResolutionState.ExtractingSources -> "Extracting Sources$dots" to CinemaColors.accentBlue
        is StreamResolutionState.BypassingProtection -> "Bypassing Protection$dots" to CinemaColors.accentBlue
        is StreamResolutionState.Resolved -> "▶  ${state.stream.quality} · ${state.stream.source}" to CinemaColors.successGreen
        is StreamResolutionState.Failed -> "⚠ No Streams Found" to CinemaColors.errorRed
    }
}
