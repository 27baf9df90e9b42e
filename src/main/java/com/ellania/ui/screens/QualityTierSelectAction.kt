/*
 * Binds one quality tier into a no-argument callback that passes it to onSelected.
 */
package com.ellania.ui.screens

import com.ellania.scraper.QualityTier

internal fun QualityTierSelectAction(
  onSelected: (QualityTier) -> Unit,
  tier: QualityTier,
): () -> Unit = { onSelected(tier) }
