/*
 * Resets the genre view model whenever the surrounding disposable effect is disposed.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class GenreMoviesDisposable(
    private val genreVm: GenreMoviesViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        genreVm.reset()
    }
}
