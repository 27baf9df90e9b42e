/*
 * Turns a list index into a key by passing the integer at that index to key; an out-of-range index
 * throws.
 */
package com.ellania.ui.screens

internal class EpisodeItemKey(
  private val key: (Int) -> Any,
  private val items: List<Int>
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
    key.invoke(items[index])
}
