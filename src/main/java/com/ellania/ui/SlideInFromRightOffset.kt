/*
 * Passes the given value through as the offset, unchanged.
 */
package com.ellania.ui

/** Identity `Int->Int`. */
internal class SlideInFromRightOffset : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
