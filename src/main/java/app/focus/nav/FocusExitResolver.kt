/*
 * Sends focus leaving to the left to the requester mapped to id; other exit directions, and an id
 * with no entry, get FocusRequester.Default.
 */
package app.focus.nav

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

// 向左退出时返回配置的焦点请求器。
internal class FocusExitResolver(
    private val requesterMap: Map<String, FocusRequester>,
    private val id: String?
) : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection) =
        if (direction == FocusDirection.Left) requesterMap[id] ?: FocusRequester.Default
        else FocusRequester.Default
}
