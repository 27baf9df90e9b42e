/*
 * Builds a key per row index by passing the index and that row to key.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

class SearchAndBrowseItemKey(
    private val key: (Int, List<Movie>) -> Any,
    private val items: List<List<Movie>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items.get(index))
    }
}
