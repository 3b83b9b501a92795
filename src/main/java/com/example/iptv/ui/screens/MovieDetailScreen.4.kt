package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.IptvRepository
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.PosterCard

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
    startToast: (String) -> String,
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
