package com.ellania.ui.nav

/**
 * A Boolean callback that ignores its value and does nothing.
 */
object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
