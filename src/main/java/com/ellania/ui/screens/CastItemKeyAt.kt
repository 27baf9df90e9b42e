/*
 * Maps a list position to a key by applying the key function to that entry.
 */
package com.ellania.ui.screens

import com.google.gson.JsonObject

/**
 * Indexing items throws IndexOutOfBoundsException when index falls outside the list.
 */
internal class CastItemKeyAt(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
