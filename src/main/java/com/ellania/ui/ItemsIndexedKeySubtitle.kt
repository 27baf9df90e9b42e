/*
 * Adapts an (index, group) key function to take only an index, fetching the subtitle group itself.
 */
package com.ellania.ui

import androidx.media3.common.Tracks

internal class ItemsIndexedKeySubtitle(
    private val key: (Int, Tracks.Group) -> Any,
    private val items: List<Tracks.Group>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
