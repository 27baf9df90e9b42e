/*
 * Calls onFound with the first item whose id equals targetId, but only when focusState is false,
 * enabled is true and targetId is non-null and differs from currentId; with no match there is no
 * call.
 */
package app.focus.nav

import androidx.compose.runtime.MutableState

internal class ItemFocusSelector(
    private val enabled:   Boolean,
    private val targetId:  String?,
    private val currentId: String?,
    private val items:     List<FocusItem>,
    private val focusState: MutableState<Boolean>,
    private val onFound:   (FocusItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!focusState.value && enabled &&
            targetId != null && targetId != currentId) {
            items.firstOrNull { it.id == targetId }?.let(onFound)
        }
    }
}
