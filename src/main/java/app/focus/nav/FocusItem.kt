package app.focus.nav

import androidx.compose.ui.graphics.vector.ImageVector

/** One sidebar entry; its route is its id unless the entry says otherwise. */
interface FocusItem {
    val id: String
    val label: String
    val icon: ImageVector
    val route: String get() = id
}
