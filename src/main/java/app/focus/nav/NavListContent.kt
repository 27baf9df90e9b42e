package app.focus.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

// 以相同参数重新组合 TvNavigationFramework。
private class NavListContent(
    private val items: List<FocusItem>,
    private val selectedId: String?,
    private val onSelect: (FocusItem) -> Unit,
    private val modifier: Modifier,
    private val title: String,
    private val enabled: Boolean,
    private val focusable: Boolean,
    private val painter: Painter,
    private val onLongClick: () -> Unit,
    private val onFocus: (FocusItem) -> Unit,
    private val header: ((FocusItem, Boolean, Painter?) -> Unit)?
) {
    @Composable
    operator fun invoke() {
        // Passes every captured value straight through; onSelect becomes onItemClick, selectedId
        // becomes currentSelectedId, painter becomes defaultIcon and header becomes customHeader,
        // so keep these pairings when renaming parameters.
        TvNavigationFramework(
            items            = items,
            title            = title,
            onItemClick      = onSelect,
            modifier         = modifier,
            currentSelectedId = selectedId,
            isEnabled        = enabled,
            isFocusable      = focusable,
            defaultIcon      = painter,
            onLongClick      = onLongClick,
            onFocus          = onFocus,
            customHeader     = header
        )
    }
}
