/*
 * Holds a transition for Boolean-keyed animated content: the new content fades in while the old
 * content fades out.
 */
package com.ellania.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with

/**
 * The opt-in is needed for the experimental with infix, which pairs the enter and exit animations.
 */
@OptIn(ExperimentalAnimationApi::class)
private val SettingsScreenContentTransform: AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = {
    fadeIn() with fadeOut()
}
