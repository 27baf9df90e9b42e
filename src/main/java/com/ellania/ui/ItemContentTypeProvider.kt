/*
 * Reads items[index], so an out-of-range index throws, but always returns null.
 */
package com.ellania.ui

internal class ItemContentTypeProvider(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
