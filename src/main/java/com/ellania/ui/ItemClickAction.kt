/*
 * Calls onSelected with the value that was fixed when the object was built.
 */
package com.ellania.ui

internal class ItemClickAction(
    private val onSelected: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelected(index)
    }
}
