package com.ellania.ui.nav

/**
 * Accepts a focus-restore block and drops it without running it.
 */
object NoOpFocusRestoreCallback : (() -> Unit) -> Unit {
    override fun invoke(block: () -> Unit) {}
}
