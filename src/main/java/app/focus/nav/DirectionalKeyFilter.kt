/*
 * Turns key-down presses of Right, and of Enter when allowEnter is set, into an onSelect call
 * whose result is returned as the handled flag.
 */
package app.focus.nav

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// 根据方向键或确认键触发对应操作，并消费事件。
internal class DirectionalKeyFilter(
    private val onSelect:    () -> Boolean,
    private val allowEnter:  Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight ->
            onSelect()
        // Enter with allowEnter false, every key-up and any other key return false, leaving the
        // event unhandled.
        event.type == KeyEventType.KeyDown && event.key == Key.Enter && allowEnter ->
            onSelect()
        else -> false
    }
}
