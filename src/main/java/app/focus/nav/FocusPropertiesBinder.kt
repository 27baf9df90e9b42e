/*
 * Installs one focus resolver on FocusProperties, chosen by kind, and each resolver looks up id in
 * requesterMap.
 */
package app.focus.nav

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// 应用 enter/exit 配置。
internal class FocusPropertiesBinder(
    private val kind:         Int,
    private val requesterMap: Map<String, FocusRequester>,
    private val id:           String?
) : (FocusProperties) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(properties: FocusProperties) {
        // A kind of 0 sets only enter; any other value sets only exit, leaving the other property
        // unchanged.
        when (kind) {
            0 -> properties.enter = FocusEnterResolver(requesterMap, id)
            else -> properties.exit = FocusExitResolver(requesterMap, id)
        }
    }
}
