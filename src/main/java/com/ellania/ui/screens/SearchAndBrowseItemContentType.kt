/*
 * Supplies a content type per row index: it reads that row, then returns null.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

class SearchAndBrowseItemContentType(private val items: List<List<Movie>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
