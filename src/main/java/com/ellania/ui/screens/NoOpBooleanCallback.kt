/*
 * Boolean callback that discards its argument; fills any (Boolean) -> Unit slot.
 */
package com.ellania.ui.screens

internal class NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { }
}
