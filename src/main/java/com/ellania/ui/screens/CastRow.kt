/*
 * Renders a horizontally scrolling row of cast cards from a list of Gson objects. Each card shows
 * a circular cropped photo, the name and, when present, the character. Items are keyed by list
 * position. An optional focus requester is attached only to the card at position 0, so a caller
 * can move focus into the row, and every card carries the soft TV focus style. The file also
 * defines a hash-based key object that this row does not use.
 */
package com.ellania.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import com.ellania.network.ApiClient
import com.ellania.ui.theme.CinemaColors
import com.ellania.ui.theme.cinemaTvFocusSoft
import com.ellania.util.safeString

/**
 * With an empty cast list no card is created, so the requester is never attached to anything.
 */
@Composable
internal fun CastRow(
    cast: List<JsonObject>,
    firstItemFocusRequester: FocusRequester? = null,
) {
    // The 12 dp spacing applies only between cards, while the 4 dp content padding adds room above
    // and below them inside the scrolling area.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
    ) {
        // Keyed by position: two entries can hold equal content, and so equal hashes.
        itemsIndexed(
            cast,
            key = { index, _ -> index },
        ) { index, person ->
                val name = person.get("name").safeString("") ?: ""
                // When this is null, the second text line is left out entirely rather than drawn
                // empty.
                val character = person.get("character").safeString()
                val profilePath = person.get("profile_path").safeString()
                // A URL is built only when a profile path exists, by joining the base URL, a fixed
                // size segment and the path. For example, a path of "/abc.jpg" gives base +
                // "t/p/w185/abc.jpg".
                val imageUrl = profilePath?.let { "${ApiClient.IMAGE_BASE_URL}t/p/w185$it" }
                // The fixed 110 dp width keeps all cards the same size, and both texts fill that
                // width and centre within it.
                Column(
                    modifier = Modifier
                        .width(110.dp)
                        .then(if (index == 0 && firstItemFocusRequester != null) Modifier.focusRequester(firstItemFocusRequester) else Modifier)
                        .cinemaTvFocusSoft(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 88 dp circle, with its card-coloured background and faint white ring,
                    // stays visible behind the photo and where no photo loads.
                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .clip(CircleShape)
                            .background(CinemaColors.cardSurface)
                            .border(2.dp, Color.White.copy(alpha = 0.08f), CircleShape),
                    ) {
                        // The name doubles as the content description, and Crop fills the circle
                        // without stretching the photo.
                        AsyncImage(
                            model = imageUrl ?: "",
                            contentDescription = name,
                            modifier = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The name is capped at one ellipsized line, so long names do not change the
                    // card height.
                    Text(
                        text = name,
                        color = CinemaColors.textPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Only entries with a character value get this smaller, dimmed second line.
                    if (character != null) {
                        Text(
                            text = character,
                            color = CinemaColors.textSecondary.copy(alpha = 0.7f),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
    }
}

/**
 * The entry's hash; the row above keys by position instead, as equal entries share a hash.
 */
internal object CastRowKey : (JsonObject) -> Int {
    /**
     * A Gson JsonObject hashes by its members, so two entries with the same fields produce the
     * same key.
     */
    override fun invoke(person: JsonObject): Int = person.hashCode()
}
