/*
 * Item function that ignores its argument and always returns null.
 */
package com.ellania.ui.screens

internal val SeasonNullItemFunction: (Any?) -> Any? = { null }
