/*
 * Empty () -> Unit callback for places that need one but should do nothing.
 */
package com.ellania.ui

internal object PlayerScreenNoOp : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
