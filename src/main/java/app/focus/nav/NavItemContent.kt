package app.focus.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// 以相同参数重新组合 CustomNavItem。
internal class NavItemContent(
    private val icon:          ImageVector,
    private val label:         String,
    private val selected:      Boolean,
    private val enabled:       Boolean,
    private val focusRequester: FocusRequester,
    private val onClick:       () -> Unit,
    private val onLongClick:   () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Forwards every captured value unchanged; enabled becomes expanded and onLongClick
        // becomes onSelect, so keep these pairings when renaming.
        CustomNavItem(
            icon            = icon,
            label           = label,
            selected        = selected,
            expanded        = enabled,
            focusRequester  = focusRequester,
            onClick         = onClick,
            onSelect        = onLongClick
        )
    }
}
