/*
 * Function object that runs the supplied onExit callback on every invocation.
 */
package com.ellania.ui

internal class ExitAction(
    private val onExit: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onExit()
    }
}
