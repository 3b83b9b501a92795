/*
 * Renders a paged hero carousel from a list of FeaturedSlide values, each slide carrying its own
 * images, text and optional callbacks. A LaunchedEffect keyed on the slide count runs the
 * auto-advance by scrolling the shared pager state. The same pager state feeds the dot indicator
 * drawn over the pager, so swipes and automatic moves both show in the dots. An empty list
 * composes nothing, and a single slide gets neither auto-advance nor dots.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.iptv.theme.NasaColors
import kotlinx.coroutines.delay

/**
 * The featured carousel at the top of a browse screen: one wide slide at a time, advancing by
 * itself every few seconds. [compactHeroHeight] gives the shorter hero; [topInset] pads the slide
 * text below a bar that overlays the hero.
 */
@Composable
fun FeaturedSlider(
    slides: List<FeaturedSlide>,
    compactHeroHeight: Boolean = false,
    topInset: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // This returns before any remember call, so an empty list takes no space and creates no pager
    // state.
    if (slides.isEmpty()) return
    // The page-count lambda reads slides.size, so the pager follows the current length of the
    // list.
    val pager = rememberPagerState { slides.size }
    // The effect is keyed on the size only. A new list of the same length keeps the running loop,
    // while a change in length cancels it and starts again with a fresh wait.
    LaunchedEffect(slides.size) {
        // The condition is checked on every pass, so one slide never advances. delay suspends the
        // loop, and the loop stops when the effect is cancelled.
        while (slides.size > 1) {
            delay(6_000)
            // The step wraps around. With 4 slides, page 3 goes to (3 + 1) % 4 = 0, the first
            // slide. It counts from currentPage, so after a manual swipe the next step starts from
            // the swiped-to page, although the 6-second timer is not reset.
            pager.animateScrollToPage((pager.currentPage + 1) % slides.size)
        }
    }
    // The hero's base height plus topInset. For example, a compact hero under a 56dp bar is 220 +
    // 56 = 276dp, which leaves 220dp of slide below the overlaid bar.
    Box(modifier.fillMaxWidth().height((if (compactHeroHeight) 220.dp else 320.dp) + topInset)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            val slide = slides[page]
            // The whole slide is the tap target for slide.onClick, and the same 16dp rounded shape
            // is used both to clip and for tapScale.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(16.dp))
                    .background(NasaColors.bg2)
                    .tapScale(pressedScale = 0.98f, shape = RoundedCornerShape(16.dp), onClick = slide.onClick),
            ) {
                // The backdrop comes first; the slide's imageUrl is used only when backdropUrl is
                // null.
                AsyncImage(
                    model = slide.backdropUrl ?: slide.imageUrl,
                    contentDescription = slide.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // Fading to bg0 at 90% alpha at the bottom keeps the overlaid text readable
                // whatever the image is.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(listOf(Color.Transparent, NasaColors.bg0.copy(alpha = 0.9f)))
                    )
                )
                // The column is bottom-aligned, so the top padding of topInset matters only when
                // the text grows tall enough to reach the overlaid bar; it keeps the column below
                // that bar.
                Column(
                    Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = 22.dp, top = topInset),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // isNotBlank skips both empty badges and badges made only of whitespace.
                    if (slide.badge.isNotBlank()) Text(
                        slide.badge.uppercase(), color = NasaColors.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        slide.title, color = NasaColors.text0, fontSize = if (compactHeroHeight) 20.sp else 26.sp,
                        fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // The meta line is built only from the parts that are present. A rating above
                    // 0 becomes a star entry, and null fields and blank subtitles are dropped. For
                    // example, rating 7.5, year 2021, no category and subtitle Drama give "★ 7.5
                    // ·  2021  ·  Drama".
                    val meta = listOfNotNull(
                        slide.rating?.takeIf { it > 0 }?.let { "★ $it" }, slide.year, slide.categoryName,
                        slide.subtitle.takeIf { it.isNotBlank() },
                    )
                    // When every part is missing, no Text is composed, so no empty line takes up
                    // space.
                    if (meta.isNotEmpty()) Text(
                        meta.joinToString("  ·  "), color = NasaColors.text1, fontSize = 12.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heart button appears only when the slide supplies a toggle; its icon
                        // and tint follow isFavorite as it stands at this composition.
                        slide.onToggleFavorite?.let { toggle ->
                            GhostIconButton(toggle, Modifier.size(36.dp)) {
                                Icon(
                                    if (slide.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null,
                                    tint = if (slide.isFavorite) NasaColors.danger else NasaColors.text0,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                        // The info button likewise appears only when onDetails is set.
                        slide.onDetails?.let { details ->
                            GhostIconButton(details, Modifier.size(36.dp)) {
                                Icon(Icons.Filled.Info, null, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
        }
        // The dots are declared after the pager so they draw above it, and they appear only when
        // there is more than one slide.
        if (slides.size > 1) Row(
            Modifier.align(Alignment.BottomEnd).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The dot whose index equals pager.currentPage gets the accent. Reading currentPage
            // here redraws the dots as the page changes.
            repeat(slides.size) { i ->
                Box(
                    Modifier.size(6.dp).clip(CircleShape)
                        .background(if (i == pager.currentPage) NasaColors.accent else NasaColors.text3)
                )
            }
        }
    }
}
