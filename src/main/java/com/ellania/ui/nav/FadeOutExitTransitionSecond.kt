/*
 * Builds the same 300 ms fade-out to alpha 0 as FadeOutExitTransition, as a separate object that
 * can be passed wherever an exit transition lambda is expected.
 */
package com.ellania.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry

object FadeOutExitTransitionSecond : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        fadeOut(animationSpec = tween(300), targetAlpha = 0f)
}
