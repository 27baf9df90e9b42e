/*
 * Shows a centered 300dp-tall placeholder in the search results list for the current query. The
 * isLoading flag alone picks the content: a spinner with a "Searching for" line, or a "No results
 * for" line. The query is inserted verbatim in quotes, so an empty query shows as a pair of empty
 * quotes.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.ui.theme.CinemaColors

/** Loading or no-results message for the current query. */

@Composable
internal fun LazyItemScope.SearchEmpty(
    isLoading: Boolean,
    localQuery: String,
) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                contentAlignment = Alignment.Center
            ) {
                // Loading takes priority; the no-results text appears only when isLoading is
                // false, whatever the query holds.
                if (isLoading) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp),
                            color = CinemaColors.accentRed
                        )
                        // A 12dp gap separates the 40dp spinner from its caption.
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            "Searching for \"${localQuery}\"…",
                            color = CinemaColors.textSecondary,
                            fontSize = 16.sp
                        )
                    }
                } else {
                    // The no-results text uses 18sp, larger than the 16sp loading caption.
                    Text(
                        "No results for \"${localQuery}\"",
                        color = CinemaColors.textSecondary,
                        fontSize = 18.sp
                    )
                }
            }
}
