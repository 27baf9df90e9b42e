package compose.lifecycle

import viewtree.lifecycleOwnerOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.f1_2

/**
 * Composition local holding the owner for the composition.
 */
val LocalLifecycleOwner: ProvidableCompositionLocal<f1_2?> =
    compositionLocalOf(defaultFactory = defaultLifecycleOwnerFactory)

/**
 * Retrieves the provided owner, or the one found from the current [LocalView].
 */
@Composable
fun currentLifecycleOwner(): f1_2? {
    // A provided owner takes priority. The view lookup runs only when none is provided, and its
    // result may still be null.
    val local = LocalLifecycleOwner.current
    // if the local is null, then use the current view
    return local ?: LocalView.current.lifecycleOwnerOf()
}
