/*
 * Uses each season's number as its key, so two seasons with equal numbers share a key.
 */
package com.ellania.ui.screens

import com.ellania.viewmodel.DetailsViewModel

internal val SeasonNumberKey: (DetailsViewModel.SeasonInfo) -> Any = { s -> s.number }
