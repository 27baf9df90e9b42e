/*
 * Callback with no effect, for places that need a parameterless handler.
 */
package com.ellania.ui.screens

internal object SettingsScreenNoOp : () -> Unit {
    override fun invoke() {}
}
