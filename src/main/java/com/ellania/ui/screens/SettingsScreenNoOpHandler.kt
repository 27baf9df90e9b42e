/*
 * Handler that takes an action and ignores it, so the action never runs.
 */
package com.ellania.ui.screens

internal object SettingsScreenNoOpHandler : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
    }
}
