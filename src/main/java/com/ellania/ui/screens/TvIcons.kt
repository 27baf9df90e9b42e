package com.ellania.ui.screens

import androidx.compose.ui.text.font.FontFamily

/** Glyphs drawn as text, and the font they are drawn in. */
internal object TvIcons {
    const val Search = "\u2315"
    val IconFont: FontFamily = FontFamily.Default
}
