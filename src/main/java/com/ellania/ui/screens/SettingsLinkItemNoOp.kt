/*
 * Callback with no effect, for places that need a click handler.
 */
package com.ellania.ui.screens

internal object SettingsLinkItemNoOp : () -> Unit {
    override fun invoke() {}
}
