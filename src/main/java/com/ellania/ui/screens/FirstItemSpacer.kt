/*
 * Draws a thin focusable strip above the first item that steers directional focus away from
 * itself.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalComposeUiApi::class)
private class FirstItemSpacer(private val firstItemFocusRequester: FocusRequester) {

	@Composable
	operator fun invoke(item: LazyItemScope) {
		// The 1 dp height keeps the strip almost invisible while it can still hold focus.
		Spacer(
			modifier = Modifier
				.fillMaxWidth()
				.height(1.dp)
				.focusable()
				.focusProperties {
					// Moving up from the strip is cancelled, so focus cannot travel past it.
					up = FocusRequester.Cancel
					// Moving down hands focus straight to the first item's requester.
					down = firstItemFocusRequester
				}
		)
	}

}
