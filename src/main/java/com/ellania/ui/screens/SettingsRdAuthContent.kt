/*
 * Shows the account-linking step in settings, picking one of two layouts from the awaiting flag.
 * When awaiting is true, it gives the device page to visit, the user code in a large monospace
 * box, and a progress bar while authorization is pending. Otherwise it shows grey placeholder
 * blocks and a small spinner. The function only reads its two parameters and keeps no state, so
 * the caller decides when the flag changes and when the code arrives. Because it is declared on an
 * animated content scope, it can only be called inside an animated content block.
 */
package com.ellania.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellania.ui.theme.CinemaColors

@Composable
internal fun AnimatedContentScope.SettingsRdAuthContent(
    awaiting: Boolean,
    rdUserCode: String?,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only awaiting picks the branch, and rdUserCode is read only in the true branch, so a
        // code passed while awaiting is false is never shown.
        if (awaiting) {
            Text(
                text = "Visit: real-debrid.com/device",
                color = Color(0xFFAAAAAA),
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Then tap Add Device",
                color = Color(0xFFAAAAAA),
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Enter this code:",
                color = Color(0xFFAAAAAA),
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF2A2A2A), RoundedCornerShape(12.dp))
                    .padding(horizontal = 32.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null code is shown as empty text, and the box keeps its full width and
                // padding, so it appears as an empty highlighted panel rather than collapsing.
                Text(
                    text = rdUserCode ?: "",
                    color = CinemaColors.accentRed,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(20.dp))
            // No progress value is passed, so the bar runs as an indeterminate animation and does
            // not count down to any timeout.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = CinemaColors.accentRed,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Waiting for authorization...",
                color = Color(0xFFAAAAAA),
                fontSize = 13.sp,
            )
        } else {
            // These two grey bars, at 70% and 90% of the width, hold the place of the heading and
            // the code while nothing is being awaited yet.
            Box(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth(0.7f)
                    .background(Color(0xFF444444), RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .height(16.dp)
                    .fillMaxWidth(0.9f)
                    .background(Color(0xFF444444), RoundedCornerShape(4.dp)),
            )
            Spacer(Modifier.height(24.dp))
            // The small fixed-size spinner is the only moving element in this branch.
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = CinemaColors.accentRed,
                strokeWidth = 2.dp,
            )
        }
    }
}
