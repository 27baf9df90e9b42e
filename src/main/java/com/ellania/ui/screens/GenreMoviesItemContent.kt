package com.ellania.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoView
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Genre header shown as a list item: title plus a trailing spacer.
 */
private class GenreMoviesItemContent(
    private val bringIntoViewRequester: BringIntoViewRequester,
    private val scope: CoroutineScope,
    private val mediaType: String,
    private val genre: GenreItem,
) {

    @Composable
    fun LazyItemScope.Content() {
        // focusGroup makes hasFocus true whenever any descendant holds focus, not just the box.
        Box(
            Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusChanged { focusState ->
                    if (focusState.hasFocus) {
                        scope.launch {
                            // Waits 100 ms after focus arrives before asking ancestors to scroll
                            // this header into view.
                            delay(100)
                            bringIntoViewRequester.bringIntoView()
                        }
                    }
                }
                .focusGroup(),
        ) {
            // Any mediaType other than exactly "tv" is labelled Movies.
            val typeLabel = if (mediaType == "tv") "Shows" else "Movies"
            Text(
                "${genre.name} $typeLabel",
                color = CinemaColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The spacer sits outside the box, so bringIntoView covers only the header, not this gap.
        Spacer(Modifier.height(24.dp))
    }
}
