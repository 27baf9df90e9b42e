/*
 * Binds the chosen season and episode number into a no-argument callback that forwards both to
 * onEpisodePlay.
 */
package com.ellania.ui.screens

internal fun EpisodePlayAction(
  onEpisodePlay: (Int, Int) -> Unit,
  selectedSeason: Int,
  epNum: Int,
): () -> Unit = { onEpisodePlay(selectedSeason, epNum) }
