/*
 * Runs onAction when one is given and requests focus only if that action throws; with no action it
 * requests focus directly, and any exception from requestFocus is swallowed.
 */
package app.focus.nav

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusTask(
    private val onAction: (() -> Any?)?,
    private val requester: FocusRequester
) {
    suspend fun run() {
        onAction?.let {
            try {
                it()
            } catch (e: Exception) {
                // 操作失败时退回到请求焦点，失败则忽略
                try {
                    requester.requestFocus()
                } catch (e2: Exception) {
                }
            }
            return
        }
        try {
            requester.requestFocus()
        } catch (e: Exception) {
        }
    }
}
