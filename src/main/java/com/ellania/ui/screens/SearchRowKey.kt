package com.ellania.ui.screens

import com.ellania.model.Movie

/** Row key built from the first movie's [Movie.id], or "empty" for an empty row. */

internal object SearchRowKey : (Int, List<Movie>) -> Any {
    /**
     * The index is ignored, so the key follows row content. A first id of 42 gives "s_42"; an
     * empty row gives "s_empty".
     */
    override fun invoke(index: Int, row: List<Movie>): Any {
        val firstId = row.firstOrNull()?.id ?: "empty"
        return "s_${firstId}"
    }
}
