/*
 * Draws a navigation item's label as a single line of 15 sp medium-weight text in the given color,
 * padded 12 dp from its start.
 */
package app.focus.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

internal class NavItemLabel(
    private val label: String,
    private val color: Color
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Because maxLines is 1, a long label never wraps onto further lines.
        Text(
            text  = label,
            modifier = Modifier.padding(start = 12.dp),
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}
