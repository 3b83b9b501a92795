package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.DownloadProgress
import com.example.iptv.data.DownloadStatus
import com.example.iptv.data.DownloadsAvailable
import com.example.iptv.data.SavedDownloadIndex
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.i18n.downloadStartToaster
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.components.DetailActionItem
import com.example.iptv.ui.components.DetailBadge
import com.example.iptv.ui.components.DetailHero
import com.example.iptv.ui.components.MoviePoster
import com.example.iptv.ui.components.TitleInfoDialog
import com.example.iptv.ui.components.formatDurationSecs
import com.example.iptv.ui.components.PosterCarousel
import com.example.iptv.ui.components.rememberDetailBackdrop

import kotlinx.coroutines.delay

// Movie detail page: loads the details and related titles, then lays out the hero,
// the action row, the download status and the info dialog.
@Composable
fun MovieDetailScreen(state: AppState, target: Screen.MovieDetail, contentModifier: Modifier) {
    val repo = state.repository
    // Keyed on the stream id, so opening a related title on this same screen resets details to
    // null and loading to true instead of showing the previous title's data.
    val details = remember(target.movie.streamId) { mutableStateOf<MovieDetails?>(null) }
    val loading = remember(target.movie.streamId) { mutableStateOf(true) }
    // "More Like This" shelf — same category, loaded independently so a failing
    // details request never empties the row.
    val related = remember(target.movie.streamId) { mutableStateOf<List<Movie>>(emptyList()) }

    // Restarts when the title changes, when a repository appears, or when refreshToken changes.
    // With no repository it returns early and loading keeps its initial true.
    LaunchedEffect(target.movie.streamId, repo, state.refreshToken) {
        val r = repo ?: return@LaunchedEffect
        loading.value = true
        try {
            // Success clears the offline flag. Any throwable clears the details and marks the app
            // offline, so the page falls back to the catalog Movie from the target.
            details.value = r.movieDetails(target.movie)
            state.offline = false
        } catch (e: Throwable) {
            details.value = null
            state.offline = true
        } finally {
            // Runs on success and failure alike, so the summary moves from the loading text to the
            // no-description text.
            loading.value = false
        }
    }

    // Uses the same keys as the details effect, so a refresh or a title change reloads the shelf
    // too.
    LaunchedEffect(target.movie.streamId, repo, state.refreshToken) {
        val r = repo ?: return@LaunchedEffect
        related.value = try {
            // Fall back to the full vod list only when the category has nothing else.
            r.movies(target.movie.categoryId)
                .filter { it.streamId != target.movie.streamId }
                .ifEmpty {
                    // A second request happens only when the category holds nothing besides this
                    // title. For example, a category with just this movie filters to empty and
                    // falls through to the full list, which excludes this title again.
                    r.movies(null)
                        .filter { it.streamId != target.movie.streamId }
                }
                .take(14)
        } catch (e: Throwable) {
            // A failure in either request leaves an empty shelf, which hides the whole More Like
            // This section.
            emptyList()
        }
    }

    val detail = details.value
    // Prefers the movie from the details, and uses the target's entry while loading or after a
    // failure.
    val movie = detail?.movie ?: target.movie
    // Only the first backdrop path is offered.
    val tmdbBackdropPath = details.value?.backdropPaths?.firstOrNull()
    val resolving = !loading.value
    // Cached per target stream id. The fallback always asks for the target's backdrop, not the one
    // from the details.
    val backdrop = rememberDetailBackdrop(
        cacheKey = target.movie.streamId,
        repo = repo,
        tmdbBackdropPath = tmdbBackdropPath,
        loading = resolving,
        fallback = { r -> r.movieBackdrop(target.movie) },
    )

    val infoOpen = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on the toast text, so a new message restarts the timer. Setting the same text again
    // while it shows does not extend it.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            // Each message stays 2.4 s, then the overlay is removed.
            delay(2400); toast.value = null
        }
    }

    // Null when there is no repository. A null or blank URL hides the download button and never
    // counts as downloaded.
    val url = repo?.movieUrl(movie)
    val inList = movie.streamId in state.favoriteMovieIds
    // A title already in the persisted offline index counts as done, so the button
    // stays on Play Offline after an app restart.
    val dl = url?.let { state.downloads.progress(it) } ?: DownloadProgress()
    // The index is rebuilt only when the offline download list changes, not on every
    // recomposition.
    val dlIndex = remember(state.offlineDownloads) { SavedDownloadIndex.of(state.offlineDownloads) }
    val dlDone = url?.let { u -> u in dlIndex } ?: false

    // Let the app state learn the keys of this title's stream URL ahead of playback.
    LaunchedEffect(url) { if (url.isNullOrBlank()) null else state.learnStreamKeys(sequenceOf(url)) }
    // Resolved here so the click handlers below only read plain strings.
    val streamUnavailable = tr("s3_series_stream_unavailable")
    val offlineMissing = tr("s4_dl_offline_missing")
    val downloadInProgress = tr("s4_dl_in_progress")
    val downloadQueuedToast = tr("s4_dl_queued_toast")
    val startDownload = downloadStartToaster()
    // Builds the stream URL at click time and does nothing without a repository. returnTo = target
    // brings Back from the player to this page.
    val onWatch = {
        if (repo != null) {
            state.screen = Screen.Player(
                streamUrl = repo.movieUrl(movie),
                title = movie.name,
                subtitle = details.value?.genre.orEmpty(),
                returnTo = target,
            )
        }
    }
    // Null when the details have no trailer id, and a null handler hides the Trailer button.
    val onTrailer = detail?.youtubeTrailer?.let { yt ->
        {
            state.screen = Screen.Player(
                streamUrl = "https://www.youtube.com/watch?v=$yt",
                title = "Trailer · ${movie.name}",
                subtitle = "YouTube · auto-quality",
                returnTo = target,
            )
        }
    }
    // A blank or missing URL only shows a toast and never starts a download.
    val onDownload = {
        if (url.isNullOrBlank()) {
            toast.value = streamUnavailable
        } else {
            // The start outcome becomes a toast through the shared [downloadStartToaster].
            toast.value = startDownload(state.startOfflineDownload(url, movie))
        }
    }

    Box(contentModifier) {
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())) {
            DetailHero(
                title = movie.name,
                backdropUrl = backdrop,
                posterUrl = movie.streamIcon,
                loading = loading.value,
                onBack = { state.screen = target.returnTo },
                onWatch = onWatch,
            )
            // Compact widths get tighter side padding and a smaller title.
            val compact = LocalIsCompact.current
            // 18 dp on compact widths, 40 dp otherwise, used for both sides.
            val padStart = if (compact) 18.dp else 40.dp
            Column(Modifier.padding(start = padStart, end = if (compact) 18.dp else 40.dp)) {
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        movie.name,
                        color = NasaColors.text0,
                        fontSize = if (compact) 24.sp else 34.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                        lineHeight = if (compact) 28.sp else 38.sp,
                    )
                    // Quality chip from the container extension; the generic badge
                    // only when the catalog has no extension.
                    Spacer(Modifier.width(10.dp))
                    // The extension is uppercased, so "mkv" shows as "MKV". A null or blank
                    // extension falls back to the HD badge.
                    DetailBadge(movie.containerExtension?.uppercase()?.takeIf { it.isNotBlank() }
                        ?: tr("s_moviedetail_badge_hd"))
                }
                Spacer(Modifier.height(10.dp))
                MetaRow(movie, detail, loading.value)
                Spacer(Modifier.height(20.dp))
                // Action row: favourite, download, info dialog and trailer.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 22.dp), verticalAlignment = Alignment.Top) {
                    run {
                        val loved = inList
                        DetailActionItem(
                            icon = if (loved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            // Live status, not an instruction: already loved -> "Loved It".
                            label = if (loved) tr("s_moviedetail_loved_it") else tr("s_moviedetail_love_it"),
                            accent = if (loved) NasaColors.danger else NasaColors.text0,
                            onClick = {
                                state.toggleFavoriteMovie(movie)
                                toast.value =
                                    if (movie.streamId in state.favoriteMovieIds) "Added to Favorites" else "Removed from Favorites"
                            }
                        )
                    }
                    run {
                        val complete = dlDone
                        // Queued counts as active, so tapping a queued title shows a toast rather
                        // than starting a second download.
                        val queued = dl.status == DownloadStatus.Queued
                        val active = dl.status == DownloadStatus.Running || queued
                        // Shown only where downloads are available and the title has a stream URL.
                        if (DownloadsAvailable && !url.isNullOrBlank()) {
                            DetailActionItem(
                                icon = when {
                                    // A completed download takes priority over any running or
                                    // queued status.
                                    complete -> Icons.Filled.PlayArrow
                                    else -> Icons.Filled.Download
                                },
                                label = when {
                                    complete -> tr("s_moviedetail_play_offline")
                                    queued -> tr("s3_appshell_queued")
                                    // The fraction is truncated, so 0.425 shows as "42%".
                                    active -> "${(dl.fraction * 100).toInt()}%"
                                    else -> tr("s_moviedetail_download")
                                },
                                accent = if (complete) NasaColors.accent else NasaColors.text0,
                                onClick = {
                                    if (complete) {
                                        // Plays the saved copy; when it is missing, says so and streams instead.
                                        if (!state.playOffline(url)) {
                                            toast.value = offlineMissing
                                            onWatch()
                                        }
                                    } else if (active) {
                                        // Tapping during a transfer only reports its state; no new
                                        // download is started.
                                        toast.value = if (queued) downloadQueuedToast else downloadInProgress
                                    } else {
                                        // Only titles that are neither done, queued nor running
                                        // start a download.
                                        onDownload()
                                    }
                                },
                            )
                        }
                    }
                    // Opens the info dialog below.
                    DetailActionItem(
                        Icons.Filled.Info,
                        tr("s_moviedetail_info"),
                        onClick = { infoOpen.value = true })
                    // Shown only when the details carry a YouTube trailer id.
                    onTrailer?.let {
                        DetailActionItem(
                            Icons.Filled.PlayArrow,
                            tr("s_moviedetail_trailer"),
                            onClick = it
                        )
                    }
                }
                Spacer(Modifier.height(22.dp))
                DownloadStatusBar(dl, complete = dlDone)
                Text(tr("s_moviedetail_about_this_movie"), color = NasaColors.text0, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                // A blank plot counts as missing. Which placeholder shows depends on whether
                // loading is still under way.
                val summary = detail?.plot?.takeIf { it.isNotBlank() }
                    ?: if (loading.value) tr("s_moviedetail_loading_details") else tr("s_moviedetail_no_description")
                Text(
                    summary,
                    color = NasaColors.text1,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(18.dp))
                InfoSection(detail)

                // More Like This shelf — opens the picked title on this same screen.
                if (related.value.isNotEmpty()) {
                    Spacer(Modifier.height(26.dp))
                    Text(
                        tr("s_moviedetail_more_like_this"),
                        color = NasaColors.text0,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    PosterCarousel(related.value) { item, itemModifier ->
                        MoviePoster(item, itemModifier, onClick = {
                            state.screen = target.copy(movie = item, returnTo = target.returnTo)
                        })
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
        // Drawn after the scrolling column, so the toast sits on top, anchored bottom-centre.
        toast.value?.let {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NasaColors.bg2)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            ) {
                Text(it, color = NasaColors.text0, fontSize = 12.sp)
            }
        }
    }
    // Read-only info dialog listing only the fields the details actually carry.
    if (infoOpen.value) {
        // The order here is the order in the dialog. Blank or missing fields are skipped, so the
        // list may be empty.
        val infoRows = buildList {
            detail?.plot?.takeIf { it.isNotBlank() }?.let { add(tr("s_moviedetail_plot") to it) }
            detail?.cast?.takeIf { it.isNotBlank() }?.let { add(tr("s_moviedetail_cast") to it) }
            detail?.director?.takeIf { it.isNotBlank() }
                ?.let { add(tr("s_moviedetail_director") to it) }
            detail?.genre?.takeIf { it.isNotBlank() }?.let { add(tr("s_moviedetail_genre") to it) }
            detail?.releaseDate?.takeIf { it.isNotBlank() }
                ?.let { add(tr("s_moviedetail_released") to it) }
            (detail?.duration?.takeIf { it.isNotBlank() }
                ?: detail?.durationSecs?.takeIf { it > 0 }
                    ?.let { formatDurationSecs(it) })
                ?.let { add(tr("s_moviedetail_duration") to it) }
            // A rating of zero or below is left out rather than shown as zero stars.
            movie.ratingFiveBased?.takeIf { it > 0 }
                ?.let { add(tr("s4_info_rating") to "★ ${formatOneDecimal(it)} / 5") }
            movie.containerExtension?.takeIf { it.isNotBlank() }
                ?.let { add(tr("s4_info_format") to it.uppercase()) }
        }
        // While details are still loading and none have arrived, the dialog shows a loading line.
        val infoLoading = loading.value && detail == null
        TitleInfoDialog(
            title = movie.name, rows = infoRows,
            loading = infoLoading,
            loadingLabel = tr("s_moviedetail_loading_details"),
            emptyLabel = tr("s_moviedetail_no_extra_details"),
            closeLabel = tr("s_moviedetail_close"),
            onDismiss = {
                infoOpen.value = false
            })
    }
}

@Composable
private fun MetaRow(movie: Movie, detail: MovieDetails?, loading: Boolean) {
    // Only sections with real data are shown; a missing field is omitted, not faked.
    val ctx = LocalContext.current
    val genres = genreMoodTags(ctx, detail?.genre, loading, false, 3)
    val year = movie.releaseYear?.toString()
    val duration =
        resolveDurationLabel(detail?.duration, detail?.durationSecs, movie.episodeRunTime)
    val rating = runtimeRatingTag(movie.ratingFiveBased)
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (year != null) {
            Text(year, color = NasaColors.text0, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            MetaDot()
        }
        if (duration != null) {
            Text(duration, color = NasaColors.text1, fontSize = 12.sp)
            MetaDot()
        }
        if (rating != null) {
            Text(rating, color = NasaColors.text1, fontSize = 12.sp)
            MetaDot()
        }
        // fill = false lets a long genre string shrink and ellipsize while the other segments keep
        // their width.
        if (genres.isNotEmpty()) {
            Text(
                genres,
                color = NasaColors.text1,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            MetaDot()
        }
        val language = contentLanguageTag(ctx, detail?.language, loading)
        if (!language.isNullOrBlank()) {
            Text(language, color = NasaColors.text1, fontSize = 12.sp, maxLines = 1)
            MetaDot()
        }
        // Chapter count, when the details have one.
        val chapters = bookChapterTag(detail?.chapters)
        if (chapters != null) Text(chapters, color = NasaColors.text1, fontSize = 12.sp)
    }
}

@Composable
private fun DownloadStatusBar(dl: DownloadProgress, complete: Boolean) {
    // A completed download wins over any live status, and the return skips the status line
    // entirely.
    if (complete) {
        // Stored offline: a plain label, no progress bar.
        Text(
            tr("s_moviedetail_stored_offline"),
            color = NasaColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        return
    }
    when (dl.status) {
        DownloadStatus.Running -> DownloadProgressBar(dl)
        DownloadStatus.Failed -> Text(
            tr("s_moviedetail_stored_offline"),
            color = NasaColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Queued with no reported cause: say that it waits for the transfer.
        DownloadStatus.Queued -> if (dl.cause == null) Text(
            tr("s_moviedetail_waiting_transfer"),
            color = NasaColors.text1,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        else -> Unit
    }
    // The live cause is gone once a download settles to Failed, so the stored error
    // is classified here to give a reason.
    val failureDetail: String? = when (dl.cause) {
        "EVICTED_SETTLED" -> tr("s3_appshell_evicted_settled")
        "ALL_PINNED" -> tr("s3_appshell_all_pinned")
        else -> dl.error?.takeUnless { it.isBlank() }?.let { raw ->
            when (com.example.iptv.data.classifyDownloadError(raw)) {
                is com.example.iptv.data.DownloadError.IntegrityMismatch ->
                    tr("s_moviedetail_failure_integrity")
                    else -> raw
            }
        }
    }

    // When no status line applies, nothing more is drawn.
    val line = downloadStatusLine(
        nativeDownloadsAvailable = DownloadsAvailable,
        status = dl.status,
        cause = dl.cause,
        kept = dl.bytesDownloaded,
        backgroundCopyNotice = tr("s3_bg_dl_note"),
        tryInQuality = tr("s4_dl_try_in_quality"),
        retryableFailure = tr("s_moviedetail_failure_retry"),
        restartableFailure = tr("s_moviedetail_failure_restart"),
        exhaustedFailure = tr("s_moviedetail_failure_exhausted"),
        genericFailure = tr("s_moviedetail_failure_generic"),
        queuedPlaysInQualityHint = tr("s4_dl_queued_plays_in_quality_hint"),
        progressKeptVerb = tr("s3_appshell_progress_kept"),
        progressBytesDownloadedVerb = tr("s3_appshell_progress_bytes_downloaded"),
        queuedPlaysNativeNotice = tr("s4_dl_queued_plays_native_notice"),
        queuedTitleSuffix = tr("s_moviedetail_queued_title_suffix"),
        failureDetail = failureDetail,
    ) ?: return
    // A failed download shows its reason right in the title row, in a height-capped block.
    if (dl.status == DownloadStatus.Failed) {
        val ctx = LocalContext.current
        // The cap is half the screen height in pixels, at most 200 px. A 1920 px screen gives
        // min(960, 200) = 200. A 300 px one gives 150. It is converted to dp below.
        val height = remember(ctx) {
            kotlin.math.min(ctx.resources.displayMetrics.heightPixels / 2, 200)
        }
        Column(Modifier
            .padding(bottom = 6.dp)
            .heightIn(max = with(LocalDensity.current) { height.toDp() })) {
            Text(line, color = NasaColors.warning, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // Returns so the failure line is not drawn a second time by the plain text below.
        return
    }
    Text(
        line,
        color = NasaColors.text1,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp)
    )
}

@Composable
private fun InfoSection(detail: MovieDetails?) {
    Column {
        // Wrapped text (no maxLines) so a long cast or genre list shows in full.
        detail?.cast?.takeIf { it.isNotBlank() }?.let { InfoRow(tr("s_moviedetail_cast"), it) }
        detail?.director?.takeIf { it.isNotBlank() }
            ?.let { InfoRow(tr("s_moviedetail_director"), it) }
        detail?.genre?.takeIf { it.isNotBlank() }?.let { InfoRow(tr("s_moviedetail_genre"), it) }
        detail?.releaseDate?.takeIf { it.isNotBlank() }
            ?.let { InfoRow(tr("s_moviedetail_released"), it) }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label column is a fixed 108 dp, so values line up across rows and wrap beside their
    // label.
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = NasaColors.text0,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.width(108.dp)
        )
        Text(value, color = NasaColors.text1, fontSize = 12.sp, lineHeight = 18.sp)
    }
}
