/*
 * Consumes key-down presses of the up arrow when used as a key handler, so focus cannot move up
 * past the element; key-up presses pass through.
 */
package com.ellania.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object GenreMoviesDirectionUpFilter : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp
}
