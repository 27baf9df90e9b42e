package com.ellania.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Genre entry with its display name, id and color
 */
data class GenreItem(
    val name: String,
    val id: String,
    val color: Color
)
