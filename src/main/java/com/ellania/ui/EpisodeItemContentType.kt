/*
 * Gives the lazy list a content type for each index: always null.
 */
package com.ellania.ui

internal class EpisodeItemContentType(
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
