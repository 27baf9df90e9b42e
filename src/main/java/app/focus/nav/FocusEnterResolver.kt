/*
 * Supplies a focus-enter target: the requester mapped to id, whatever the direction, else
 * FocusRequester.Default.
 */
package app.focus.nav

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

internal class FocusEnterResolver(
    private val requesterMap: Map<String, FocusRequester>,
    private val id: String?
) : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection) =
        requesterMap[id] ?: FocusRequester.Default
}
