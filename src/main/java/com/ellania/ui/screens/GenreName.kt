/*
 * Extracts a genre's name from a JSON element, falling back to an empty string.
 */
package com.ellania.ui.screens

import com.google.gson.JsonElement
import com.ellania.util.safeString

internal object GenreName : (JsonElement) -> CharSequence {
    /**
     * asJsonObject throws IllegalStateException when the element is not a JSON object.
     */
    override fun invoke(element: JsonElement): CharSequence = element.asJsonObject.get("name").safeString("") ?: ""
}
