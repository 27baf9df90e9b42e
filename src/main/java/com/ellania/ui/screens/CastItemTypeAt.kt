/*
 * Maps a list position to a content type by applying the given function to that entry.
 */
package com.ellania.ui.screens

import com.google.gson.JsonObject

internal class CastItemTypeAt(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
