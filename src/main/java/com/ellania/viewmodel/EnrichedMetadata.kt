/*
 * Groups four nullable strings into one value with generated equality and copy.
 */
package com.ellania.viewmodel

data class EnrichedMetadata(
    val genres: String?,
    val runtime: String?,
    val tagline: String?,
    val homepage: String?,
)
