package app.focus.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// 以相同参数重新组合 CustomNavItem。
private class NavItemContent(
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
        // Forwards every captured value unchanged; label becomes title, selected becomes
        // isSelected and enabled becomes isEnabled, so keep these pairings when renaming.
        CustomNavItem(
            icon            = icon,
            title           = label,
            isSelected      = selected,
            isEnabled       = enabled,
            focusRequester  = focusRequester,
            onClick         = onClick,
            onLongClick     = onLongClick
        )
    }
}
