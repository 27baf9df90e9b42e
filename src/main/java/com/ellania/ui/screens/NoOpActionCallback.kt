/*
 * Action callback that ignores the lambda it receives and never runs it.
 */
package com.ellania.ui.screens

internal class NoOpActionCallback : ((() -> Unit) -> Unit) {
    override fun invoke(action: () -> Unit) { }
}
