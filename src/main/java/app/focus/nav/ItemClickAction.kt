package app.focus.nav

import android.view.SoundEffectConstants
import android.view.View
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ItemClickAction(
    private val isSelected: Boolean,
    private val view: View,
    private val scope: CoroutineScope,
    private val onItemClick: (FocusItem) -> Unit,
    private val item: FocusItem,
    private val onAction: (() -> Any?)?,
    private val requester: FocusRequester
) : () -> Boolean {
    /**
     * Both branches play the same sound; for the selected item, focus work runs in a coroutine, otherwise
     * onItemClick runs immediately. Always returns true, consuming the event.
     */
    override fun invoke(): Boolean {
        if (isSelected) {
            view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
            scope.launch {
                RequestFocusTask(onAction, requester).run()
            }
        } else {
            view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
            onItemClick(item)
        }
        return true
    }
}
