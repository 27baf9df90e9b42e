/*
 * Gives every cast entry a null content type, so all items share one type.
 */
package com.ellania.ui.screens

import com.google.gson.JsonObject

internal object CastRowContentType : (JsonObject) -> Any? {
    override fun invoke(item: JsonObject): Any? = null
}
