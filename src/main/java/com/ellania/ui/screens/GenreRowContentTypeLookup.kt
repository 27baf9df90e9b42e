package com.ellania.ui.screens

// Content type callback: reads the row at the given index, no content type is set
class GenreRowContentTypeLookup(
    private val items: List<List<GenreItem>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val rowItems = items[index]
        // A null content type puts every row under one shared type.
        return null
    }
}
