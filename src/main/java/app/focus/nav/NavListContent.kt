package app.focus.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

// 以相同参数重新组合 TvNavigationFramework。
internal class NavListContent(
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
        // Passes the captured values through; selectedId becomes currentRoute, enabled becomes
        // shouldShowSidebar, focusable becomes showSidebar, painter becomes logo and onLongClick
        // becomes focusRestoreCallback. onFocus and header have no counterpart and the content
        // area stays empty.
        TvNavigationFramework(
            items              = items,
            currentRoute       = selectedId,
            onItemSelected     = onSelect,
            modifier           = modifier,
            shouldShowSidebar  = enabled,
            showSidebar        = focusable,
            logo               = painter,
            focusRestoreCallback = onLongClick,
            title              = title
        ) {}
    }
}
