/*
 * Maps a list index to the content type of the integer stored there; index 1 of [4, 8] gives
 * contentType(8).
 */
package com.ellania.ui.screens

internal class EpisodeItemContentType(
  private val contentType: (Int) -> Any?,
  private val items: List<Int>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
