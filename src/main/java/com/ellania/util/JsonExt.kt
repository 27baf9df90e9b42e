package com.ellania.util

import com.google.gson.JsonElement

/** The element as a string, or [default] when it is missing, JSON null or not a primitive. */
fun JsonElement?.safeString(default: String? = null): String? =
    if (this == null || !isJsonPrimitive) default else asString

/** The element as an int, or [default] when it is missing, JSON null or not a number. */
fun JsonElement?.safeInt(default: Int): Int =
    if (this == null || !isJsonPrimitive || !asJsonPrimitive.isNumber) default else asInt
