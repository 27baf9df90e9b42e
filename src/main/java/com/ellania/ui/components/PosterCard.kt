/*
 * Draws a fixed-size, focusable movie poster tile: a cropped remote image, a bottom gradient with
 * the title and a year/rating line, optional VERIFIED and 1080p badges, and a bar for partial
 * watch progress. The local `focused` state records the card's real focus and drives the shadow
 * glow and the border. Each time the card gains focus it plays a click sound and calls onFocused,
 * and a click calls onClick. Callers can force focus by passing isFocused true, and changing
 * focusTrigger repeats a delayed focus request.
 */
package com.ellania.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ellania.model.Movie
import com.ellania.network.ApiClient
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.delay

/**
 * The 140 by 210 dp size keeps a 2:3 poster ratio, which ContentScale.Crop fills edge to edge.
 */
private val CARD_WIDTH    = 140.dp
private val CARD_HEIGHT   = 210.dp
private val CARD_RADIUS   = RoundedCornerShape(8.dp)
private val FocusBorderWidth = 2.dp
private val FocusBorderColor = CinemaColors.accentRed
private val UnfocusedBorderWidth  = 1.dp
/**
 * A nearly transparent 1 dp white hairline keeps a faint edge on unfocused cards, in contrast with
 * the 2 dp red focus border.
 */
private val UnfocusedBorderColor  = Color.White.copy(alpha = 0.08f)
private val FocusGlowColor        = CinemaColors.accentRed.copy(alpha = 0.45f)

@Composable
fun PosterCard(
    movie:    Movie,
    modifier: Modifier = Modifier,
    onFocused: (Movie) -> Unit = {},
    onClick:   (Movie) -> Unit = {},
    /** When true, the card requests focus for itself */
    isFocused: Boolean = false,
    /** Changing this value re-runs the focus request */
    focusTrigger: Int = 0,
) {
    // Captured here so the focus callback can play the platform click sound.
    val view = LocalView.current
    // Tracks the focus the system actually reports through onFocusChanged, not the isFocused
    // argument, so styling follows real focus even when no request was made.
    var focused by remember { mutableStateOf(false) }
    // Remembered so the same requester stays attached across recompositions and the delayed effect
    // targets the instance bound by the modifier below.
    val focusRequester = remember { FocusRequester() }

    /**
     * Auto-request focus whenever [isFocused] or [focusTrigger] changes
     * and [isFocused] is true.
     */
    LaunchedEffect(isFocused, focusTrigger) {
        // Changing focusTrigger while isFocused is true repeats the request. When
        // isFocused is false the effect does nothing and never clears existing focus.
        if (!isFocused) return@LaunchedEffect
        // Give the focus tree a moment to settle before requesting focus.
        delay(350)
        // requestFocus can throw if the requester is not yet attached to a focus target, so a
        // failed attempt is dropped rather than crashing the effect.
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    // For posterPath "/abc.jpg" the model becomes IMAGE_BASE_URL followed by "t/p/w342/abc.jpg",
    // and a null path gives an empty string rather than null.
    val imageUrl = movie.posterPath?.let { "${ApiClient.IMAGE_BASE_URL}t/p/w342" + it } ?: ""

    // Modifier order matters here. The shadow comes before clip so the glow can draw outside the
    // rounded bounds, and clip comes before background and border so both stay inside the corners.
    // clickable supplies the focus target, and focusRequester and onFocusChanged sit ahead of it
    // so they attach to that target.
    Box(
        modifier = modifier
            .width(CARD_WIDTH)
            .height(CARD_HEIGHT)
            .onGloballyPositioned { coords ->
                // Sampled diagnostic log: only every 50th movie id.
                if (movie.id % 50 == 0) {
                    // Runs on every global layout change, not only on first composition. Ids such
                    // as 100 or 150 log, while 101 does not.
                    Log.d("SearchDiag", "PosterCard composed: id=${movie.id} title='${movie.title}' size=${coords.size}")
                }
            }
            .shadow(
                elevation    = if (focused) 12.dp else 4.dp,
                shape        = CARD_RADIUS,
                clip         = false,
                ambientColor = if (focused) FocusGlowColor else Color.Transparent,
                spotColor    = if (focused) FocusGlowColor else Color.Transparent,
            )
            .clip(CARD_RADIUS)
            .background(CinemaColors.cardSurface)
            .then(
                if (focused) Modifier.border(FocusBorderWidth, FocusBorderColor, CARD_RADIUS)
                else Modifier.border(UnfocusedBorderWidth, UnfocusedBorderColor, CARD_RADIUS)
            )
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                val wasFocused = focused
                // The previous value is read before it is overwritten, so the sound and callback
                // below run only on a change from unfocused to focused, not on repeated callbacks
                // with the same state.
                focused = state.isFocused
                if (state.isFocused && !wasFocused) {
                    Log.d("CinemaFocus", "Poster focused: ${movie.title} (${movie.id})")
                    // A failure to play the sound is ignored, so onFocused still runs.
                    try { view.playSoundEffect(android.view.SoundEffectConstants.CLICK) } catch (_: Exception) {}
                    onFocused(movie)
                }
            }
            .clickable { onClick(movie) }
    ) {
        // ── Poster image ───────────────────────────────────────────────────
        AsyncImage(
            model             = imageUrl,
            contentDescription = movie.title,
            modifier          = Modifier.matchParentSize(),
            contentScale      = ContentScale.Crop,
            // Dim the poster if unverified
            alpha             = if (movie.isVerified) 1f else 0.45f,
        )

        // ── Bottom scrim for text legibility ──────────────────────────────
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f   to Color.Transparent,
                        0.6f to Color.Transparent,
                        1.0f to Color(0xCC000000),
                    )
                )
        )

        // ── Bottom title + metadata ────────────────────────────────────────
        Column(
            modifier            = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The title is held to one line and cut with an ellipsis so it cannot push the
            // metadata line off the card.
            Text(
                text      = movie.title,
                color     = CinemaColors.textPrimary,
                fontSize  = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines  = 1,
                overflow  = TextOverflow.Ellipsis,
            )
            // With releaseDate "2019-05-03" and voteAverage 7.84 this gives "2019 · ★ 7.8". A zero
            // rating leaves just "2019". The rating is formatted in the default locale, so the
            // decimal separator can be a comma.
            val meta = listOf(
                movie.releaseDate?.take(4) ?: "",
                if (movie.voteAverage > 0) "★ ${"%.1f".format(movie.voteAverage)}" else "",
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            // When there is neither a date nor a rating, the list filters down to nothing and the
            // second line is omitted.
            if (meta.isNotEmpty()) {
                Text(
                    text     = meta,
                    color    = CinemaColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }

        // ── VERIFIED badge (top-right) ─────────────────────────────────────
        if (movie.isVerified) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF4CAF50))
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                Text("VERIFIED", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
        }

        // ── 1080p badge (top-left) ─────────────────────────────────────────
        if (movie.isPlayable == true) {
            // isPlayable is compared with true, so both null and false hide the badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(CinemaColors.accentRed)
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                Text("1080p", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }

        // ── Watch progress bar ────────────────────────────────────────────
        val progress = movie.progress
        // The bar shows only for progress strictly between 0 and 1, so null, unstarted (0) and
        // finished (1) items show none. A value of 0.4 fills 40 percent. It is drawn last, so it
        // sits over the scrim and the text at the bottom edge.
        if (progress != null && progress > 0f && progress < 1f) {
            // The lambda overload reads progress during drawing rather than composition.
            LinearProgressIndicator(
                progress  = { progress },
                modifier  = Modifier.fillMaxWidth().height(4.dp).align(Alignment.BottomCenter),
                color     = CinemaColors.accentRed,
                trackColor = Color(0x44FFFFFF),
            )
        }
    }
}
