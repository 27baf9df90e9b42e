/*
 * Calls onClose when D-pad left is pressed and reports that event as consumed; it returns false
 * for every other event.
 */
package com.ellania.ui

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class KeyCloseHandler(
    private val onClose: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is matched, so the key-up of the same press returns false.
        return if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            onClose()
            true
        } else false
    }
}
