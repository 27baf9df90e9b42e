/*
 * Orders QualityTier values by rank, highest first; any other element type throws
 * ClassCastException.
 */
package com.ellania.ui

import com.ellania.scraper.QualityTier

internal class QualityTierDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val qualityA = a as QualityTier
        val qualityB = b as QualityTier
        return compareValues(qualityB.rank, qualityA.rank)
    }
}
