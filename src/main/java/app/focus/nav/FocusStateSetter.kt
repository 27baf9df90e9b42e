/*
 * Copies each focus-change callback into a Boolean state.
 */
package app.focus.nav

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// 将 onFocusChanged 回调直接写入状态。
internal class FocusStateSetter(
    private val kind:  Int,
    private val state: MutableState<Boolean>
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        // A kind of 0 tracks isFocused, true only for this node; any other kind tracks hasFocus,
        // which is also true while a child holds focus.
        when (kind) {
            0 -> state.value = focusState.isFocused
            else -> state.value = focusState.hasFocus
        }
    }
}
