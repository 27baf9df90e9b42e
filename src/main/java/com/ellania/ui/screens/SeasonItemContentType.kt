/*
 * Maps a list index to a content type by looking up the season first; index 0 of [S1, S2] gives
 * contentType(S1).
 */
package com.ellania.ui.screens

import com.ellania.viewmodel.DetailsViewModel

internal class SeasonItemContentType(
  private val contentType: (DetailsViewModel.SeasonInfo) -> Any?,
  private val items: List<DetailsViewModel.SeasonInfo>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
