/*
 * Function object that calls finish on the held PlayerActivity when invoked.
 */
package com.ellania.ui

internal class FinishActivityAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
