package com.ellania.ui.theme

import androidx.compose.ui.graphics.Color

/** Color palette for the EllaNia cinema theme. */
object CinemaColors {
    /**
     * All values are 0xAARRGGBB, so a leading FF means fully opaque.
     */
    val Background = Color(0xFF181818)   // deep cinematic black
    val Surface = Color(0xFF202020)   // elevated surfaces
    val CardSurface = Color(0xFF242424)   // cards / list items
    val AccentRed = Color(0xFFE50914)   // cinematic red
    val AccentBlue = Color(0xFF1F80E0)   // secondary accent
    val SuccessGreen = Color(0xFF2ECC71)
    val ErrorRed = Color(0xFFFF4444)
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFB3B3B3)
    /**
     * Alpha byte 0x99 is 153 of 255, about 60 %.
     */
    val Overlay = Color(0x99000000)   // 60 % black for hero overlays
    val CardPress = Color(0xFF2C2C2C)
}
