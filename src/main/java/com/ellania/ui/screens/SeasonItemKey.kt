/*
 * Turns a list index into a key by passing the season at that index to key, so keys follow seasons
 * rather than positions.
 */
package com.ellania.ui.screens

import com.ellania.viewmodel.DetailsViewModel

internal class SeasonItemKey(
  private val key: (DetailsViewModel.SeasonInfo) -> Any,
  private val items: List<DetailsViewModel.SeasonInfo>
) : (Int) -> Any {
  override fun invoke(index: Int): Any =
    key.invoke(items[index])
}
