/*
 * Builds the shared pieces of a title's detail page: the hero header, small outlined badges and
 * icon-over-label action items. Each one is stateless. Data comes in as parameters, and taps leave
 * only through the onBack, onWatch and onClick lambdas the caller passes, so the page that uses
 * them keeps all the state. The hero stacks its layers in one Box, so the order of declaration is
 * the drawing order: the image first, then the gradient, then the controls on top.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.iptv.theme.NasaColors

/**
 * The top of a title's detail page: the backdrop (the poster while no backdrop is known) fading
 * into the page, a back button, and a round play button; a thin loader shows while [loading].
 */
@Composable
fun DetailHero(
    title: String,
    backdropUrl: String?,
    posterUrl: String?,
    loading: Boolean,
    onBack: () -> Unit,
    onWatch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height is fixed at 300dp, and the bg1 background fills the area behind the image until
    // it paints.
    Box(modifier.fillMaxWidth().height(300.dp).background(NasaColors.bg1)) {
        // The poster is used only when backdropUrl is null; an empty-string backdrop is still
        // passed on as it is.
        AsyncImage(
            model = backdropUrl ?: posterUrl,
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // This is declared after the image so the gradient lies over it, fading from clear at the
        // top to bg0 at the bottom to blend into the page below.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, NasaColors.bg0))
            )
        )
        // Declared after the gradient so it draws above it, inset 16dp from the top-start corner.
        GhostIconButton(onBack, Modifier.align(Alignment.TopStart).padding(16.dp).size(44.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }
        // tapScale comes before clip, so it gets the unclipped 64dp box and is handed CircleShape
        // itself to match the round fill.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(64.dp)
                .tapScale(shape = CircleShape, onClick = onWatch)
                .clip(CircleShape)
                .background(NasaColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.PlayArrow, "Play", tint = NasaColors.bg0, modifier = Modifier.size(34.dp))
        }
        // The loader is composed only while loading is true, in the bottom-end corner, where it
        // does not overlap the centred play button.
        if (loading) AppLoading(Modifier.align(Alignment.BottomEnd).padding(16.dp), size = 28.dp)
    }
}

/** A small outlined tag beside a title, such as the stream format. */
@Composable
fun DetailBadge(text: String, modifier: Modifier = Modifier) {
    // The first padding sits outside the border and gives 10dp of space from whatever comes before
    // the badge; the second pads the text inside the border.
    Text(
        text,
        color = NasaColors.text1,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .padding(start = 10.dp)
            .border(1.dp, NasaColors.line, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** One action of a detail page: an icon above its label, tinted with [accent]. */
@Composable
fun DetailActionItem(
    icon: ImageVector,
    label: String,
    accent: Color = NasaColors.text0,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width is fixed at 72dp so items in a row line up evenly; tapScale is applied before the
    // vertical padding, so the 6dp padding counts as part of the tap area.
    Column(
        modifier
            .width(72.dp)
            .tapScale(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has a null content description because the label beneath it already names the
        // action.
        Icon(icon, null, tint = accent, modifier = Modifier.size(24.dp))
        // maxLines is 1 with the default overflow, so a long label is cut at the 72dp width
        // instead of wrapping.
        Text(label, color = accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
