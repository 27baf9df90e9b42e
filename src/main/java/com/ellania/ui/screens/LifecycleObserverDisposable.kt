/*
 * A DisposableEffect result that removes the given observer from the owner's lifecycle when the
 * effect is disposed.
 */
package com.ellania.ui.screens

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Disposal detaches the observer so it stops receiving lifecycle events once the effect leaves
     * composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
