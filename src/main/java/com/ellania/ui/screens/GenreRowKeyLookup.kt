package com.ellania.ui.screens

// Item key callback: applies the key function to the row at the given index
class GenreRowKeyLookup(
    private val key: (Int, List<GenreItem>) -> Any?,
    private val items: List<List<GenreItem>>
) : (Int) -> Any? {
    /**
     * items[index] throws if index is outside the row list.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
