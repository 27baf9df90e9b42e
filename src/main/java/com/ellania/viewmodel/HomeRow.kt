/*
 * Pairs an id and a title with an ordered list of Movie items.
 */
package com.ellania.viewmodel

import com.ellania.model.Movie

data class HomeRow(
    val id: String,
    val title: String,
    val items: List<Movie>,
)
