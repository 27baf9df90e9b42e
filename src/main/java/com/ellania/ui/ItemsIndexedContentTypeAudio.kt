/*
 * Returns null for every audio index; reading the item throws if the index is out of range.
 */
package com.ellania.ui

import androidx.media3.common.Tracks

internal class ItemsIndexedContentTypeAudio(
    private val items: List<Tracks.Group>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
