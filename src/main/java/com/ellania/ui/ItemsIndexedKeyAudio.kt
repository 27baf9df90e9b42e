/*
 * Turns an (index, group) key function into an index-only one by looking up the audio group.
 */
package com.ellania.ui

import androidx.media3.common.Tracks

internal class ItemsIndexedKeyAudio(
    private val key: (Int, Tracks.Group) -> Any,
    private val items: List<Tracks.Group>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
