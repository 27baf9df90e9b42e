/*
 * Looks up id in requesterMap and passes the requester it finds to onFocus; a missing entry or a
 * null onFocus does nothing.
 */
package app.focus.nav

import androidx.compose.ui.focus.FocusRequester

// 在协程上下文中请求指定组件的焦点。
internal class RequestFocusByIdTask(
    private val requesterMap:  Map<String, FocusRequester>,
    private val id:            String?,
    private val onFocus:       ((FocusRequester) -> Unit)?
) {
    suspend fun run() {
        requesterMap[id]?.let { onFocus?.invoke(it) }
    }

}
