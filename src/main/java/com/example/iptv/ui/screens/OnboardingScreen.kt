/*
 * Builds the first-run walkthrough: a centered, scrollable column with a badge, a title, a
 * subtitle, one card per FEATURES entry and a done button. OnboardingScreen reads the available
 * width once and uses it to choose one or two card columns, plus matching spacing and widths.
 * FeatureCard draws each entry and resolves its title and description keys through tr. The shared
 * state is AppState: both back and the button set showOnboarding to false, but only the button
 * calls markOnboardingSeen.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.PlatformBackHandler
import com.example.iptv.ui.overscan
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.GalrarenBadge
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * One entry of the onboarding feature list: an icon plus translation keys
 * for its title and description.
 */
private data class Feature(val icon: ImageVector, val titleKey: String, val descKey: String)

/**
 * List order is display order. In two-column mode the entries are paired in order, so with these
 * twelve entries chunked(2) yields six full rows. An odd count would leave a final single-card
 * row, which OnboardingScreen pads with a spacer.
 */
private val FEATURES = listOf(
    Feature(Icons.Outlined.LiveTv, "s3_onboarding_feature_livetv_title", "s3_onboarding_feature_livetv_desc"),
    Feature(Icons.Filled.Movie, "s3_onboarding_feature_vod_title", "s3_onboarding_feature_vod_desc"),
    Feature(Icons.Filled.Tv, "s3_onboarding_feature_series_title", "s3_onboarding_feature_series_desc"),
    Feature(Icons.Filled.History, "s3_onboarding_feature_continue_title", "s3_onboarding_feature_continue_desc"),
    Feature(Icons.Filled.Favorite, "s3_onboarding_feature_favorites_title", "s3_onboarding_feature_favorites_desc"),
    Feature(Icons.Filled.PictureInPictureAlt, "s3_onboarding_feature_pip_title", "s3_onboarding_feature_pip_desc"),
    Feature(Icons.Filled.Download, "s3_onboarding_feature_offline_title", "s3_onboarding_feature_offline_desc"),
    Feature(Icons.Filled.ChildCare, "s3_onboarding_feature_kids_title", "s3_onboarding_feature_kids_desc"),
    Feature(Icons.Filled.VisibilityOff, "s3_onboarding_feature_curated_title", "s3_onboarding_feature_curated_desc"),
    Feature(Icons.Filled.PlaylistPlay, "s3_onboarding_feature_playlists_title", "s3_onboarding_feature_playlists_desc"),
    Feature(Icons.Filled.Sync, "s3_onboarding_feature_sync_title", "s3_onboarding_feature_sync_desc"),
    Feature(Icons.Filled.Language, "s3_onboarding_feature_language_title", "s3_onboarding_feature_language_desc"),
)

/**
 * Full-screen feature walkthrough. Back hides it; the done button also
 * marks onboarding as seen.
 */
@Composable
fun OnboardingScreen(state: AppState) {
    // Back only hides the screen. Unlike the done button, it does not call markOnboardingSeen.
    PlatformBackHandler(true) { state.showOnboarding = false }
    // BoxWithConstraints exposes maxWidth for the layout choice below. Center alignment keeps the
    // width-capped column in the middle of wide screens.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(NasaColors.bg0).overscan(),
        contentAlignment = Alignment.Center,
    ) {
        // Feature cards go into two columns from 640dp wide.
        val twoCol = maxWidth >= 640.dp
        // widthIn caps the column and fillMaxWidth then fills up to that cap. On a 1200dp screen
        // in two-column mode the column is 900dp and centered; on a 400dp screen it is 400dp. The
        // padding comes after verticalScroll, so it belongs to the scrolled content rather than
        // staying fixed around it.
        Column(
            Modifier
                .widthIn(max = if (twoCol) 900.dp else 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = if (twoCol) 32.dp else 22.dp,
                    vertical = if (twoCol) 24.dp else 36.dp,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GalrarenBadge(Modifier.size(54.dp), 18.dp)
            Spacer(Modifier.height(if (twoCol) 12.dp else 16.dp))
            Text(
                text = buildAnnotatedString {
                    append("Welcome to Stream")
                    // Only these last three letters take the accent color; the rest of the title
                    // uses text0.
                    withStyle(SpanStyle(color = NasaColors.accent)) { append("eow") }
                },
                color = NasaColors.text0, fontSize = 22.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center, lineHeight = 28.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(tr("s_onboarding_subtitle"), color = NasaColors.text2, fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(if (twoCol) 18.dp else 22.dp))
            if (twoCol) {
                // IntrinsicSize.Min on the row, together with fillMaxHeight on each card, makes
                // both cards in a pair as tall as the taller one. weight(1f) splits the width
                // equally after the 12dp gap.
                FEATURES.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { f -> FeatureCard(f, Modifier.weight(1f).fillMaxHeight()) }
                        // A lone card in the last row gets a weighted spacer beside it, so it
                        // keeps half the width instead of stretching across.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            } else {
                // Each card, including the last, is followed by a 10dp gap.
                FEATURES.forEach { f -> FeatureCard(f, Modifier.fillMaxWidth()); Spacer(Modifier.height(10.dp)) }
            }
            // This adds to the gap left after the last card. Before the button there are 12+6=18dp
            // in two-column mode and 10+14=24dp in one column.
            Spacer(Modifier.height(if (twoCol) 6.dp else 14.dp))
            // The click marks onboarding as seen before hiding the screen. The button carries the
            // focus requester returned by rememberScreenFocus, so focus requests made through it
            // land here.
            PrimaryButton(
                tr("s_onboarding_done"), Icons.AutoMirrored.Filled.ArrowForward,
                onClick = { state.markOnboardingSeen(); state.showOnboarding = false },
                modifier = (if (twoCol) Modifier.width(320.dp) else Modifier.fillMaxWidth())
                    .focusRequester(rememberScreenFocus()),
            )
        }
    }
}

@Composable
private fun FeatureCard(f: Feature, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so weight and fillMaxHeight size the whole card. Clipping
    // before background rounds the fill, the border uses the same 16dp shape, and the padding
    // applied last sits inside the border.
    Row(
        modifier.clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the title text next to it already names
        // the feature.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(NasaColors.accentSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(f.icon, null, Modifier.size(20.dp), tint = NasaColors.accent) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the 40dp tile and the 12dp spacer, so
        // long descriptions wrap inside the card.
        Column(Modifier.weight(1f)) {
            Text(tr(f.titleKey), color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(tr(f.descKey), color = NasaColors.text2, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
