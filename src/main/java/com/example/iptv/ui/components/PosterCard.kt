/*
 * Builds the poster tiles used on browse screens, a lazy horizontal shelf that lays them out, and
 * a shimmering grid shown while they load. PosterShape is shared by the cards and the
 * placeholders, so both have the same rounded corners. PosterCard holds no state of its own. Taps,
 * long presses, favourite toggles and opens go straight to the lambdas passed in, and each top
 * corner shows either the caller's content or a built-in button.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.iptv.theme.NasaColors
import kotlin.math.roundToInt

/**
 * One shared shape, so the clip and the tapScale shape of the cards and the skeletons always
 * agree.
 */
private val PosterShape = RoundedCornerShape(12.dp)

/**
 * A 2:3 poster tile with its title below. [rating] is five-based and shown as a star badge;
 * [badgeLeading] and [badgeAction] sit in the top corners (the favourite heart takes the top end
 * when [onFavorite] is given and no [badgeAction]; an open button takes the top start when [onOpen]
 * is given and no [badgeLeading]); a long press runs [onHide].
 */
@Composable
fun PosterCard(
    title: String,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    rating: Double? = null,
    isFavorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    onHide: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    badgeLeading: (@Composable () -> Unit)? = null,
    badgeAction: (@Composable () -> Unit)? = null,
) {
    Column(modifier) {
        // Full width with a 2:3 ratio, so a 130dp-wide card gets a 195dp-tall image area. tapScale
        // receives onHide as the long press and onClick as the tap.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .tapScale(shape = PosterShape, onLongClick = onHide, onClick = onClick)
                .clip(PosterShape)
                .background(NasaColors.bg2),
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The badge is hidden when the rating is null, and also when it is 0 or below.
            if (rating != null && rating > 0) {
                // The rating is rounded to one decimal. For 4.26, 4.26 × 10 = 42.6, which rounds
                // to 43, and 43 / 10.0 = 4.3. A whole value still prints with .0, so 4 shows as
                // 4.0.
                Text(
                    "★ ${(rating * 10).roundToInt() / 10.0}",
                    color = NasaColors.gold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(NasaColors.bg0.copy(alpha = 0.7f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // The caller's content wins. The built-in open button appears only when badgeLeading
            // is null and onOpen is set; with neither, the top-start slot stays empty.
            val leading = badgeLeading ?: onOpen?.let { open ->
                @Composable {
                    GhostIconButton(open, Modifier.size(36.dp)) {
                        Icon(Icons.Filled.PlayArrow, "Open", modifier = Modifier.size(18.dp))
                    }
                }
            }
            // The chosen content is wrapped in a Box and inset 4dp from the top-start corner.
            leading?.let { Box(Modifier.align(Alignment.TopStart).padding(4.dp)) { it() } }
            // The top end follows the same precedence: badgeAction first, then the heart built
            // from onFavorite, then nothing.
            val action = badgeAction ?: onFavorite?.let { toggle ->
                @Composable {
                    GhostIconButton(toggle, Modifier.size(36.dp)) {
                        Icon(
                            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            null,
                            tint = if (isFavorite) NasaColors.danger else NasaColors.text0,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            // Inset 4dp from the top-end corner, the mirror of the leading slot.
            action?.let { Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) { it() } }
        }
        // The title can wrap to two lines, so cards side by side may end at different heights.
        Spacer(Modifier.height(6.dp))
        Text(
            title,
            color = NasaColors.text0,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A horizontal shelf of posters; each item gets a fixed-width [Modifier] to lay itself out in. */
@Composable
fun <T> PosterCarousel(
    items: List<T>,
    modifier: Modifier = Modifier,
    itemWidth: Dp = 130.dp,
    itemContent: @Composable (T, Modifier) -> Unit,
) {
    // Items are spaced 12dp apart, and an item's width comes only from the Modifier passed to
    // itemContent, so the content has to apply that Modifier for the width to take effect.
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each item gets its own Modifier.width(itemWidth), and itemContent decides where to apply
        // it.
        items(items) { itemContent(it, Modifier.width(itemWidth)) }
    }
}

/** Shimmering poster placeholders shown while a grid's items load. */
@Composable
fun PosterSkeletonGrid(modifier: Modifier = Modifier, columns: Int = 5, rows: Int = 2) {
    // Draws columns × rows placeholders, which is 5 × 2 = 10 by default.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                repeat(columns) {
                    // weight(1f) splits each row evenly, so a placeholder's width follows the
                    // parent while aspectRatio keeps it at 2:3. clip comes before shimmer, so the
                    // effect has rounded corners.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(2f / 3f)
                            .clip(PosterShape)
                            .shimmer(),
                    )
                }
            }
        }
    }
}
