/*
 * Builds the same 300 ms fade-in from alpha 0 as FadeInEnterTransition, as a separate object that
 * can be passed wherever an enter transition lambda is expected.
 */
package com.ellania.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

object FadeInEnterTransitionSecond : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        fadeIn(animationSpec = tween(300), initialAlpha = 0f)
}
