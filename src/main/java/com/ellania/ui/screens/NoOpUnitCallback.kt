/*
 * Zero-argument callback whose invocation has no effect, usable as a () -> Unit.
 */
package com.ellania.ui.screens

internal class NoOpUnitCallback : () -> Unit {
    override fun invoke() { }
}
