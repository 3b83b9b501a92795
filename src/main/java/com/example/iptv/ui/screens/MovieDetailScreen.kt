package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.DownloadProgress
import com.example.iptv.data.DownloadStart
import com.example.iptv.data.DownloadStatus
import com.example.iptv.data.downloadsAvailable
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
import com.example.iptv.ui.components.TitleInfoDialog
import com.example.iptv.ui.components.formatDurationSecs
import com.example.iptv.ui.components.PosterCarousel
import com.example.iptv.ui.components.rememberDetailBackdrop
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.layout.FlowRow
import kotlin.ranges.coerceIn
import androidx.compose.runtime.MutableState
import com.example.iptv.data.IptvRepository
import com.example.iptv.ui.components.PosterCard
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import com.example.iptv.ui.components.AppLoading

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
            // Success clears the offline flag. Any failure but a cancel clears the details and marks
            // the app offline, so the page falls back to the catalog Movie from the target.
            details.value = r.movieDetails(target.movie)
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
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
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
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
        titleId = target.movie.streamId,
        repo = repo,
        known = tmdbBackdropPath,
        settled = resolving,
        resolve = { r -> r.movieBackdrop(target.movie) },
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
    val startToast = downloadStartToaster()
    // Builds the stream URL at click time and does nothing without a repository. returnTo = target
    // brings Back from the player to this page.
    val onWatch = { playMovie(repo, movie, state, target, details) }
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
    // The start outcome becomes a toast through the shared [downloadStartToaster].
    val onDownload = { startDownload(url, streamUnavailable, movie, startToast, state, toast) }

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
                        if (downloadsAvailable && !url.isNullOrBlank()) {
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
                                        if (!state.playDownloadFor(url)) {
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
                DownloadStatusBar(dl, saved = dlDone)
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
                        RelatedMovieItem(state, target, item, itemModifier)
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
        // Drawn after the scrolling column, so the toast sits on top, anchored bottom-centre.
        toast.value?.let { DetailToast(it) }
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
private fun MetaRow(movie: Movie, details: MovieDetails?, loading: Boolean) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MetaRowContent(movie, details, loading)
    }
}

@Composable
private fun DownloadStatusBar(download: DownloadProgress, saved: Boolean) {
    val label = when {
        // A running download with no fraction yet falls through to the generic label. Percent
        // truncates, so 0.456 shows 45.
        download.status == DownloadStatus.Running && download.fraction > 0f ->
            tr("s2_moviedetail_downloading_pct", (download.fraction * 100).toInt())

        // Running is checked before saved, so an active download hides the saved label. Failed
        // shows only when not saved.
        download.status == DownloadStatus.Running -> tr("s_moviedetail_downloading")
        saved -> tr("s_moviedetail_saved_offline")
        download.status == DownloadStatus.Failed -> tr("s3_moviedetail_download_failed")
        else -> null
    } ?: return
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Text(label, color = NasaColors.text2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (download.status == DownloadStatus.Running) {
            Spacer(Modifier.height(6.dp))
            // Track with the filled portion drawn on top
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(NasaColors.bg2)) {
                // The fraction is clamped so the fill never exceeds the track. 1.2 fills it fully,
                // and a negative value draws nothing.
                Box(Modifier.fillMaxWidth(download.fraction.coerceIn(0f, 1f)).height(4.dp).clip(RoundedCornerShape(2.dp)).background(NasaColors.accent))
            }
        }
    }
}

// Lays out the cast, director and genre blocks of a movie in a column
// on compact screens and in a row otherwise.
@Composable
private fun InfoSection(details: MovieDetails?) {
    if (details == null) return
    // Null or blank fields are dropped, so only filled blocks get a heading and a slot.
    val blocks = listOfNotNull(
        details.cast?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_cast") to it },
        details.director?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_director") to it },
        details.genre?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_genres") to it }
    )
    // With every field blank, nothing is emitted, not even spacing.
    if (blocks.isEmpty()) return
    val compact = LocalIsCompact.current
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            blocks.forEach { (t, b) -> InfoBlock(t, b, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
            // Equal weights split the row width evenly among however many blocks remain, e.g. two
            // blocks get half each.
            blocks.forEach { (t, b) -> InfoBlock(t, b, Modifier.weight(1f)) }
        }
    }
}

/** Small uppercase-label + body block. */
@Composable
private fun InfoBlock(title: String, body: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text(
            text = title.uppercase(),
            color = NasaColors.text2,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = body,
            color = NasaColors.text1,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/** `7.98` → `"7.9"`, `8.0` → `"8"` — one decimal place, trailing `.0` stripped. */
private fun formatOneDecimal(value: Double): String {
    // Truncates rather than rounds, toward zero: 7.98 × 10 = 79.8 → 79 → 7.9, and -1.25 gives
    // -1.2.
    val rounded = (value * 10).toInt() / 10.0
    val s = rounded.toString()
    // Drops a trailing ".0": 8.0 → "8", while 7.9 stays "7.9".
    return if (s.endsWith(".0")) s.dropLast(2) else s
}

/**
 * Opens the movie in the app-wide [Screen.Player]; Back returns to this details
 * page ([target]). The description is genre + stream format. Does nothing when
 * there is no repository.
 */
private fun playMovie(
    repo: IptvRepository?,
    movie: Movie,
    state: AppState,
    target: Screen.MovieDetail,
    details: MutableState<MovieDetails?>,
) {
    val repo = repo ?: return
    val url = repo.movieUrl(movie)
    val name = movie.name
    // Details may still be loading (null) or have a blank genre; both fall back to "Movie".
    val genre = details.value?.genre?.takeIf { it.isNotBlank() } ?: "Movie"
    // For example "Drama · MKV". With no container extension it reads "Drama · VOD".
    val desc = "$genre · ${movie.containerExtension?.uppercase() ?: "VOD"}"
    // Resume from any saved playback position for this stream.
    val resumeMs = state.resumePositionFor(url)
    // returnTo is this page, so Back from the player reopens these details.
    state.screen = Screen.Player(
        streamUrl = url,
        title = name,
        subtitle = desc,
        returnTo = target,
        posterUrl = movie.streamIcon,
        startPositionMs = resumeMs,
    )
}

/** Starts a download of [movieUrl], saved under the movie's name with its container extension
 * (defaulting to mp4), and toasts the result. Toasts [streamUnavailableMsg] instead when
 * [movieUrl] is null/blank. */
private fun startDownload(
    movieUrl: String?,
    streamUnavailableMsg: String,
    movie: Movie,
    startToast: (DownloadStart) -> String,
    state: AppState,
    toast: MutableState<String?>,
) {
    if (movieUrl.isNullOrBlank()) {
        writeToast(toast, streamUnavailableMsg)
        return
    }
    // A null or blank extension becomes mp4, giving a file name like "Title.mp4".
    val ext = movie.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
    // The result of downloads.start is passed through startToast to build the message.
    writeToast(toast, startToast(state.downloads.start(movieUrl, "${movie.name}.$ext")))
}

/**
 * The single download control:
 *  - **Completed** tapped → watch the saved copy, if [AppState.verifyDownloaded]
 *    confirms it; otherwise toast [offlineMissingMsg].
 *  - **Active** (queued/in-progress) tapped → a status toast ([queuedMsg] / [inProgressMsg]).
 *  - otherwise → [onDownload], which starts it.
 */
private fun handleDownloadClick(
    dlDone: Boolean,
    movieUrl: String?,
    state: AppState,
    offlineMissingMsg: String,
    onWatch: () -> Unit,
    dlRunning: Boolean,
    dlQueued: Boolean,
    queuedMsg: String,
    inProgressMsg: String,
    onDownload: () -> Unit,
    toast: MutableState<String?>,
) {
    // Completed is checked first, so a finished download never shows a status toast. dlQueued only
    // picks the message while dlRunning is true.
    when {
        dlDone -> {
            // A blank or missing URL counts as a missing copy, and verifyDownloaded is not called
            // for it.
            if (!movieUrl.isNullOrBlank() && state.verifyDownloaded(movieUrl)) {
                onWatch()
            } else {
                writeToast(toast, offlineMissingMsg)
            }
        }
        dlRunning -> writeToast(toast, if (dlQueued) queuedMsg else inProgressMsg)
        else -> onDownload()
    }
}

/**
 * A single entry in the related-movies row: a [PosterCard] that opens the picked
 * movie's details page through a remembered click handler.
 */
@Composable
private fun RelatedMovieItem(
    state: AppState,
    target: Screen.MovieDetail,
    m: Movie,
    mod: Modifier,
) {
    // Keyed on state, movie and target so the click handler never opens a stale movie. The new
    // page reuses target.returnTo, so Back from it skips this page and goes where this page would.
    val onOpen = remember(state, m, target) {
        { state.screen = Screen.MovieDetail(m, returnTo = target.returnTo) }
    }
    PosterCard(
        title = m.name,
        rating = m.ratingFiveBased,
        imageUrl = m.streamIcon,
        onClick = onOpen,
        modifier = mod,
    )
}

// Accessors for the screen's MutableState delegates.
private fun readDetails(st: MutableState<MovieDetails?>): MovieDetails? = st.value
private fun writeDetails(st: MutableState<MovieDetails?>, v: MovieDetails?) { st.value = v }
private fun readLoading(st: MutableState<Boolean>): Boolean = st.value
private fun writeLoading(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readRelated(st: MutableState<List<Movie>>): List<Movie> = st.value
private fun writeRelated(st: MutableState<List<Movie>>, v: List<Movie>) { st.value = v }
private fun readShowInfo(st: MutableState<Boolean>): Boolean = st.value
private fun writeShowInfo(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readToast(st: MutableState<String?>): String? = st.value
private fun writeToast(st: MutableState<String?>, v: String?) { st.value = v }

// Content of the metadata row: rating chip, duration, "Movie" type label,
// release date, first genre and the loading indicator.
@Composable
private fun FlowRowScope.MetaRowContent(
    movie: Movie,
    details: MovieDetails?,
    loading: Boolean,
) {
    // Star rating chip, shown only when the movie has a rating
    val rating = movie.ratingFiveBased
    if (rating != null) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(NasaColors.accentSoft)
                .padding(horizontal = 9.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the rating text beside the star carries the value.
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = NasaColors.accent,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = formatOneDecimal(rating),
                color = NasaColors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // Dot-separated bits: duration, "Movie" type label, release date and first genre;
    // blank or missing values are left out.
    val bits = listOfNotNull<String>(
        details?.duration?.takeIf { it.isNotBlank() },
        tr("s_moviedetail_movie"),
        details?.releaseDate?.takeIf { it.isNotBlank() },
        details?.genre?.takeIf { it.isNotBlank() }?.split(",")?.firstOrNull()?.trim(),
    )
    // The "Movie" label is never dropped, so bits always holds at least one entry; genre keeps
    // only the first comma-separated value, so "Drama, Comedy" becomes "Drama".
    bits.forEachIndexed { i, b ->
        if (i > 0) {
            // A dot goes before every entry but the first, so four entries give three dots and no
            // dot leads or trails.
            Text(
                "·",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = NasaColors.text3,
                fontSize = 12.sp,
            )
        }
        Text(
            b,
            modifier = Modifier.align(Alignment.CenterVertically),
            color = NasaColors.text1,
            fontSize = 12.sp,
        )
    }
    if (loading) {
        // The indicator follows the last entry in the same flow and is centered vertically like
        // the text.
        AppLoading(Modifier.align(Alignment.CenterVertically), 48.dp)
    }
}

/** The short message of a detail page, anchored bottom-centre over its content. */
@Composable
internal fun BoxScope.DetailToast(text: String) {
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(20.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(NasaColors.bg2)
            .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Text(text, color = NasaColors.text0, fontSize = 12.sp)
    }
}
