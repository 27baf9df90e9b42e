/*
 * A single shared callback whose invoke does nothing.
 */
package com.ellania.ui

internal object EmptyQualityAction : () -> Unit {
    override fun invoke() {
    }
}
