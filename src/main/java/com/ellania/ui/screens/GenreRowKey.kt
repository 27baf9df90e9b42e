package com.ellania.ui.screens

// Key of a genre row, built from the id of its first genre
internal object GenreRowKey : (Int, List<GenreItem>) -> Any? {
    override fun invoke(index: Int, rowItems: List<GenreItem>): Any? {
        // An empty row gives "gt_null"; keys must differ, so first ids must be unique.
        return "gt_${rowItems.firstOrNull()?.id}"
    }
}
