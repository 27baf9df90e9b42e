package com.ellania.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's dark MaterialTheme, built from CinemaColors and CinemaTypography. */
@Composable
fun CinemaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CinemaColors.accentRed,
            onPrimary = CinemaColors.textPrimary,
            secondary = CinemaColors.accentBlue,
            onSecondary = CinemaColors.textPrimary,
            background = CinemaColors.background,
            onBackground = CinemaColors.textPrimary,
            surface = CinemaColors.surface,
            onSurface = CinemaColors.textPrimary,
            surfaceVariant = CinemaColors.cardSurface,
            onSurfaceVariant = CinemaColors.textSecondary,
            error = CinemaColors.errorRed,
            scrim = CinemaColors.overlay,
        ),
        typography = CinemaTypography,
        content = content,
    )
}
