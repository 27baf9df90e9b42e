/*
 * A shared do-nothing callback that is visible only inside this file.
 */
package com.ellania.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
