/*
 * Builds a list key by passing the index and its item to the supplied key function.
 */
package com.ellania.ui

internal class ItemKeyProvider(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
