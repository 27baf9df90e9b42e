/*
 * Draws one season as a rounded pill in a lazy list, reading it from seasons by index. The pill
 * gets the accent colour and white semibold text when its season number equals selectedSeason, and
 * muted colours otherwise. Activating it through the soft TV focus modifier reports that season's
 * number to onSeasonSelected, and the caller must update selectedSeason for the highlight to move.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.ui.theme.CinemaColors
import com.ellania.ui.theme.cinemaTvFocusSoft
import com.ellania.viewmodel.DetailsViewModel

@Composable
internal fun LazyItemScope.SeasonItem(
  index: Int,
  seasons: List<DetailsViewModel.SeasonInfo>,
  selectedSeason: Int,
  onSeasonSelected: (Int) -> Unit,
) {
  // Indexes directly, so index must be within the bounds of seasons.
  val info = seasons[index]
  // Selection compares season numbers, not positions, so season 3 is highlighted at whatever index
  // it sits.
  val selected = info.number == selectedSeason
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(20.dp))
      .background(if (selected) CinemaColors.accentRed else CinemaColors.cardSurface)
      .padding(horizontal = 20.dp, vertical = 8.dp)
      .cinemaTvFocusSoft({ onSeasonSelected(info.number) }),
    contentAlignment = Alignment.Center
  ) {
    Text(info.name, color = if (selected) Color.White else CinemaColors.textSecondary, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
  }
}
