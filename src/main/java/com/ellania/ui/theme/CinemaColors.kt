package com.ellania.ui.theme

import androidx.compose.ui.graphics.Color

/** Color palette for the EllaNia cinema theme. */
object CinemaColors {
    /**
     * All values are 0xAARRGGBB, so a leading FF means fully opaque.
     */
    val background = Color(0xFF181818)   // deep cinematic black
    val surface = Color(0xFF202020)   // elevated surfaces
    val cardSurface = Color(0xFF242424)   // cards / list items
    val accentRed = Color(0xFFE50914)   // cinematic red
    val accentBlue = Color(0xFF1F80E0)   // secondary accent
    val successGreen = Color(0xFF2ECC71)
    val errorRed = Color(0xFFFF4444)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFB3B3B3)
    /**
     * Alpha byte 0x99 is 153 of 255, about 60 %.
     */
    val overlay = Color(0x99000000)   // 60 % black for hero overlays
    val cardPress = Color(0xFF2C2C2C)
    val glassBorderFocused = Color(0xB3FFFFFF)   // 70 % white border on focused glass fields
}
