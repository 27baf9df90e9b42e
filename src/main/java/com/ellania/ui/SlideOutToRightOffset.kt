/*
 * Returns its argument unchanged, just as SlideInFromRightOffset does.
 */
package com.ellania.ui

internal class SlideOutToRightOffset : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
