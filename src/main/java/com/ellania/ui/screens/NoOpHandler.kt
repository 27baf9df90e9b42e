/*
 * Handler that takes a callback and drops it without ever running it.
 */
package com.ellania.ui.screens

internal object NoOpHandler : (() -> Unit) -> Unit {
    override fun invoke(p1: () -> Unit) {}
}
