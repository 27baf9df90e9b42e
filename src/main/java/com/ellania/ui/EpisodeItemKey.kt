/*
 * Builds a lazy-list key for an index by calling key with that index's item.
 */
package com.ellania.ui

internal class EpisodeItemKey(
    private val key: (Int, Pair<Int, String>) -> Any,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
