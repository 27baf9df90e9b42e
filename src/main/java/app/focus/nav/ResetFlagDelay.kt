/*
 * Clears the flag after a 50 ms suspending delay; cancellation before then leaves it set.
 */
package app.focus.nav

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class ResetFlagDelay(
    private val flag: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        delay(50)
        flag.value = false
    }
}
