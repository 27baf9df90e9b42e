/*
 * Click handler for a home row's movies. In the row with id "continue", it starts PlayerActivity
 * directly to resume playback; in every other row, the movie goes to onMovieClick.
 */
package com.ellania.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import com.ellania.data.local.QualityPreference
import com.ellania.model.Movie
import com.ellania.ui.PlayerActivity
import com.ellania.viewmodel.HomeRow

internal class RowMovieClickHandler(
    private val row: HomeRow,
    private val context: Context,
    private val onMovieClick: (Movie) -> Unit,
    private val preferredQuality: State<QualityPreference>
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        if (row.id == "continue") {
            val intent = Intent(context, PlayerActivity::class.java).apply {
                // PlayerActivity must read these extras under the same key strings.
                putExtra("TITLE", movie.title)
                putExtra("TMDB_ID", movie.id)
                putExtra("MEDIA_TYPE", movie.mediaType)
                putExtra("POSTER", movie.posterPath)
                putExtra("START_POSITION", movie.lastPosition)
                // For TV items, a null season or episode defaults to 1.
                if (movie.mediaType == "tv") {
                    putExtra("SEASON", movie.seasonNumber ?: 1)
                    putExtra("EPISODE", movie.episodeNumber ?: 1)
                }
                // Quality is read at click time. Only UHD, FHD and HD add a PREFERRED_QUALITY
                // extra; any other preference leaves it out.
                preferredQuality.value.let { q ->
                    val str = when (q) {
                        QualityPreference.UHD -> "UHD"
                        QualityPreference.FHD -> "FHD"
                        QualityPreference.HD -> "HD"
                        else -> null
                    }
                    if (str != null) putExtra("PREFERRED_QUALITY", str)
                }
            }
            context.startActivity(intent)
        } else {
            onMovieClick(movie)
        }
    }
}
