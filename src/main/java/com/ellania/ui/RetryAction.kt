/*
 * Function object that runs the supplied onRetry callback on every invocation.
 */
package com.ellania.ui

internal class RetryAction(
    private val onRetry: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRetry()
    }
}
