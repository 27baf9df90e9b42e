/*
 * Guards item clicks with a busy flag: the first click runs onItemClick, plays a click sound and
 * launches ResetFlagDelay, which clears the flag after 50 ms.
 */
package app.focus.nav

import android.view.SoundEffectConstants
import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 根据 busy 标志限制重复点击行为。
internal class ItemSelectHandler(
    private val onItemClick: (FocusItem) -> Unit,
    private val view: View,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>
) : (FocusItem) -> Unit {
    override fun invoke(item: FocusItem) {
        // Clicks that arrive while busy is true are dropped, with no sound.
        if (!busy.value) {
            busy.value = true
            onItemClick(item)
            view.playSoundEffect(SoundEffectConstants.CLICK)
            scope.launch {
                ResetFlagDelay(busy)()
            }
        }
    }
}
