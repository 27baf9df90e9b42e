package com.ellania.ui.theme

import android.view.SoundEffectConstants
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

// ── FOCUS SYSTEM (TV) ──────────────────────────────────────────────────────

private val FocusBorderWidth = 2.dp
private val FocusBorderColor = CinemaColors.accentRed
private val UnfocusedBorderWidth = 1.dp
private val UnfocusedBorderColor = Color.White.copy(alpha = 0.08f)
private val FocusGlowElevation = 12.dp
private val FocusGlowColor = CinemaColors.accentRed.copy(alpha = 0.45f)

/**
 * TV-first focus behaviour:
 * - `scaleTarget` is not applied by this modifier
 * - thin red border on focus, very subtle border when unfocused
 * - soft elevated glow (shadow) on focus
 * - performs click via the provided `onClick` parameter or makes the element focusable when none is given
 * - plays system navigation click sound when gaining focus
 */
fun Modifier.cinemaTvFocus(
    scaleTarget: Float = 1.08f,
    borderVisible: Boolean = true,
    shape: RoundedCornerShape = RoundedCornerShape(8.dp),
    onClick: (() -> Unit)? = null
): Modifier
{
    // composed gives each element its own remembered focus flag, so one element's focus never
    // restyles another.
    return this.composed {
        val view = LocalView.current
        var focused by remember { mutableStateOf(false) }

        // onFocusChanged reports the focus target added later in this chain (clickable or
        // focusable below), so it must stay ahead of them.
        val base = this
            .onFocusChanged { state ->
                val wasFocused = focused
                focused = state.isFocused
                // Comparing with the previous value plays the sound only on a gain, not on
                // repeated or losing callbacks.
                if (state.isFocused && !wasFocused) {
                    // provide click sound on focus gain
                    view.playSoundEffect(SoundEffectConstants.CLICK)
                }
            }
            .shadow(
                elevation = if (focused) FocusGlowElevation else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = if (focused) FocusGlowColor else Color.Transparent,
                spotColor = if (focused) FocusGlowColor else Color.Transparent
            )
            .then(if (borderVisible) {
                // A focused element gets a 2 dp red border, an unfocused one 1 dp at 8 % white.
                // With borderVisible false only the glow changes.
                if (focused) Modifier.border(FocusBorderWidth, FocusBorderColor, shape)
                else Modifier.border(UnfocusedBorderWidth, UnfocusedBorderColor, shape)
            } else Modifier)

        // Wire click/focusable behavior. If an onClick was provided, attach clickable so
        // key/enter events trigger the action. Otherwise just make the element focusable.
        if (onClick != null) base.then(Modifier.clickable { onClick() }) else base.then(Modifier.focusable())
    }
}

/**
 * Softer focus for small chips/tiles where border is unnecessary but a glow is desired.
 * Also accepts an optional `onClick` lambda and will perform click (or make focusable if absent).
 */
fun Modifier.cinemaTvFocusSoft(onClick: (() -> Unit)? = null): Modifier = this.composed {
    val view = LocalView.current
    var focused by remember { mutableStateOf(false) }

    // There is no border while unfocused, and the shape is fixed at 8 dp corners.
    val base = this
        .onFocusChanged { state ->
            val wasFocused = focused
            focused = state.isFocused
            if (state.isFocused && !wasFocused) view.playSoundEffect(SoundEffectConstants.CLICK)
        }
        .shadow(
            elevation = if (focused) 8.dp else 0.dp,
            shape = RoundedCornerShape(8.dp),
            clip = false,
            ambientColor = if (focused) FocusGlowColor else Color.Transparent,
            spotColor = if (focused) FocusGlowColor else Color.Transparent
        )
        .then(if (focused) Modifier.border(FocusBorderWidth, FocusBorderColor, RoundedCornerShape(8.dp)) else Modifier)

    // clickable already makes the element focusable, so focusable is added only when onClick is
    // null.
    if (onClick != null) base.then(Modifier.clickable { onClick() }) else base.then(Modifier.focusable())
}
