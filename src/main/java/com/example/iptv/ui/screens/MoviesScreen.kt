/*
 * Loads the VOD category list from the app state's repository and hands it to CategoryBrowser,
 * which calls back with the chosen selection so that selection's movies can be rendered.
 * MovieCategoryContent fetches the movies for that selection, applies the content filter picked on
 * the chip row, and passes the result to MovieGrid. MovieGrid sorts the list, builds up to 15
 * featured slides, and lays out the hero, header, chips and poster cards as items of one lazy
 * grid. Every fetch sets state.offline to false on success and true on failure, and rethrows
 * CancellationException so cancelled effects are not mistaken for errors. yearFromUnixSeconds
 * turns a movie's added timestamp into the year shown on its slide.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.isNewCategory
import com.example.iptv.domain.Category
import com.example.iptv.domain.Movie
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.LocalIsShort
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.AppDropdown
import com.example.iptv.ui.components.AppMenuItem
import com.example.iptv.ui.components.CategoryBrowser
import com.example.iptv.ui.components.CategorySelection
import com.example.iptv.ui.components.EmptyStateCat
import com.example.iptv.ui.components.FeaturedSlide
import com.example.iptv.ui.components.FeaturedSlider
import com.example.iptv.ui.components.GenreChip
import com.example.iptv.ui.components.GhostIconButton
import com.example.iptv.ui.components.PosterCard
import com.example.iptv.ui.components.PosterSkeletonGrid
import com.example.iptv.ui.components.ScrollHint
import com.example.iptv.ui.components.backdropFor
import com.example.iptv.ui.components.heroWantsBackdrop
import com.example.iptv.ui.components.rememberMovieBackdrops
import com.example.iptv.ui.components.rememberScreenFocus
import com.example.iptv.ui.components.rememberScrollHintVisible
import kotlinx.coroutines.CancellationException

/** Movies: category browser with the selected category's movie poster grid. */
@Composable
fun MoviesScreen(state: AppState, contentModifier: Modifier) {
    // A null repository makes the effect below return before its try, so categoriesLoading keeps
    // its seed of true and markDataLoaded is not called.
    val repo = state.repository
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Seed true: loading until the first category fetch finishes.
    var categoriesLoading by remember { mutableStateOf(true) }
    // Refetch when the repository, refreshToken or filterVersion changes.
    LaunchedEffect(repo, state.refreshToken, state.filterVersion) {
        if (repo == null) return@LaunchedEffect
        // This is set again on every refetch, not only the first, so CategoryBrowser sees loading
        // whenever the token, filter version or repository changes.
        categoriesLoading = true
        try {
            categories = repo.vodCategories()
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            categories = emptyList()
            state.offline = true
        }
        finally {
            // The finally block runs after success, failure and cancellation alike, so
            // markDataLoaded is called on every completed or abandoned fetch.
            categoriesLoading = false
            state.markDataLoaded()
        }
    }
    // The arguments are positional, so their order must match CategoryBrowser's parameters. The
    // browseOpenCategory pair is forwarded only when its first element is "movies", and then only
    // its second element is passed. The two lambdas after it reset browseOpenAll to false and
    // browseOpenCategory to null. The trailing lambda receives the selection, header and top
    // inset.
    CategoryBrowser(
        state,
        categories,
        categoriesLoading,
        tr("s_movies_all_movies"),
        null,
        tr("cat_continue_watching"), tr("cat_watched"),
        { cat -> state.hideMovieCategory(cat.id, cat.name) },
        { cat -> FollowTokens.vodCategory(cat.id) },
        contentModifier,
        "movies",
        state.browseOpenAll,
        { state.browseOpenAll = false },
        state.browseOpenCategory?.takeIf { it.first == "movies" }?.second,
        { state.browseOpenCategory = null },
    ) { selection, header, topInset ->
        MovieCategoryContent(state, selection, categories, header, topInset)
    }
}

// Content filter applied over a category's movies.
private enum class MovieFilter { None, Favorite, Continue, Watched }

/**
 * Resolves a CategorySelection to a movie list, lets chips narrow or sort it, and renders
 * MovieGrid, or a skeleton while the list is still null.
 */
@Composable
private fun ColumnScope.MovieCategoryContent(
    state: AppState,
    selection: CategorySelection,
    categories: List<Category>,
    header: (@Composable () -> Unit)? = null,
    topInset: Dp = 0.dp,
) {
    val repo = state.repository
    // Keying remember on selection resets movies to null in the same recomposition that changes
    // the selection, so the skeleton appears before the effect has started.
    var movies by remember(selection) { mutableStateOf<List<Movie>?>(null) }
    // Re-run when the selection, repository, refreshToken or filterVersion changes.
    LaunchedEffect(selection, repo, state.refreshToken, state.filterVersion) {
        // Without a repository, movies stays null and the skeleton keeps showing.
        if (repo == null) return@LaunchedEffect
        // Clearing the list first makes a refresh show the skeleton instead of the previous
        // movies.
        movies = null
        try {
            // Favorites, Continue Watching and Watched all load the whole catalog with
            // movies(null) and filter it locally. Only CategorySelection.Of asks the repository
            // for one category id.
            movies = when (selection) {
                CategorySelection.All -> repo.movies(null)
                CategorySelection.Favorites ->
                    repo.movies(null).filter { it.streamId in state.favoriteMovieIds }
                CategorySelection.ContinueWatching -> {
                    // Continue Watching and Watched match by the URL from repo.movieUrl, not by
                    // stream id, while Favorites matches by streamId.
                    val cont = state.continueMovieUrls()
                    repo.movies(null).filter { repo.movieUrl(it) in cont }
                }
                CategorySelection.Watched -> {
                    val w = state.watchedMovieUrls
                    repo.movies(null).filter { repo.movieUrl(it) in w }
                }
                is CategorySelection.Of -> repo.movies(selection.id)
            }
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            movies = emptyList()
            state.offline = true
        }
    }
    // Keep the Favorites page in sync when favorites change.
    LaunchedEffect(state.favoriteMovieIds) {
        if (selection is CategorySelection.Favorites && repo != null) {
            try {
                movies = repo.movies(null).filter { it.streamId in state.favoriteMovieIds }
                state.offline = false
            } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                movies = emptyList()
                state.offline = true
            }
        }
    }
    // Navigation is an assignment to state.screen. The detail screen receives the movie and
    // Screen.Movies.
    val onMovieClick: (Movie) -> Unit = { movie -> state.screen = Screen.MovieDetail(movie, Screen.Movies) }
    // Chips: a content filter (Favorite / Watched / Continue) or a sort (For You /
    // Trending / Top Rated); both reset when the selection changes.
    var filter by remember(selection) { mutableStateOf(MovieFilter.None) }
    // The sort is a plain string that MovieGrid compares with "Trending" and "Top Rated". Any
    // other value, including "For You", keeps the repository order, and the chip labels are these
    // same strings.
    var sort by remember(selection) { mutableStateOf("For You") }
    // The chip row shows on the All page and on regular categories.
    val showChips = selection is CategorySelection.Of || selection is CategorySelection.All
    val base = movies
    // shown stays null while loading. For example, on the All page with the Watched filter, only
    // movies whose URL is in watchedMovieUrls remain. The Continue and Watched filters yield an
    // empty list when repo is null.
    val shown = if (base == null) null else when (filter) {
        MovieFilter.None -> base
        MovieFilter.Favorite -> base.filter { it.streamId in state.favoriteMovieIds }
        MovieFilter.Continue -> { val cont = state.continueMovieUrls(); base.filter { repo != null && repo.movieUrl(it) in cont } }
        MovieFilter.Watched -> base.filter { repo != null && repo.movieUrl(it) in state.watchedMovieUrls }
    }
    val chips: (@Composable () -> Unit)? = if (showChips) {
        {
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sort options — mutually exclusive; picking one clears the content filter.
                listOf("For You", "Trending", "Top Rated").forEach { p ->
                    val on = filter == MovieFilter.None && sort == p
                    GenreChip(
                        p,
                        on,
                        { filter = MovieFilter.None; sort = p }
                    )
                }
                // Content filters — toggles; picking one resets the sort to "For You".
                listOf(
                    MovieFilter.Favorite to tr("cat_favorite"),
                    MovieFilter.Watched to tr("cat_watched"),
                    MovieFilter.Continue to tr("cat_continue_watching")
                ).forEach { (f, label) ->
                    val on = filter == f
                    // Tapping the active filter turns it off and tapping another one switches to
                    // it. Both reset the sort to "For You", so clearing a filter lights the For
                    // You chip again.
                    GenreChip(label, on, { sort = "For You"; filter = if (filter == f) MovieFilter.None else f })
                }
            }
        }
    } else null
    // Category ids flagged as new; on the All page their movies are shuffled into the
    // slider. Empty when no category is flagged, so the slider uses the full list.
    val newVodCategoryIds = remember(categories) {
        // Categories are flagged by name through isNewCategory, and only their ids are kept for
        // matching against Movie.categoryId.
        categories.filter { isNewCategory(it.name) }.map { it.id }.toSet()
    }
    // The slider is keyed on base, not shown, so the chip filters never change the slides. The
    // shuffle runs inside remember, which keeps its order stable until base, the new ids or the
    // selection change. If no loaded movie belongs to a new category, takeIf yields null and
    // MovieGrid falls back to the rating order.
    val sliderMovies = remember(base, newVodCategoryIds, selection) {
        if (selection is CategorySelection.All && newVodCategoryIds.isNotEmpty())
            base?.filter { it.categoryId in newVodCategoryIds }?.shuffled()?.takeIf { it.isNotEmpty() }
        else base
    }
    // The skeleton takes the same weight(1f) and top inset as the grid, so the layout does not
    // jump when data arrives.
    if (shown == null) {
        // Loading: skeleton posters.
        PosterSkeletonGrid(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 4.dp + topInset)
        )
    } else {
        // The hero is offered only on the All page and regular categories. The content filter is
        // checked before the selection when choosing the empty message.
        MovieGrid(
            shown,
            repo,
            header,
            topInset,
            featured = selection is CategorySelection.All || selection is CategorySelection.Of,
            sliderMovies = sliderMovies,
            sort = sort,
            categories = categories,
            chips = chips,
            onMovieClick = onMovieClick,
            favoriteIds = state.favoriteMovieIds,
            onToggleFavorite = state::toggleFavoriteMovie,
            onHide = { m -> state.hideMovie(m.streamId, m.name) },
            emptyMessage = when {
                // An active filter takes precedence, so the All page filtered to favorites shows
                // the favorites message, not the category one.
                filter == MovieFilter.Favorite -> tr("s_movies_empty_favorites")
                filter == MovieFilter.Continue -> tr("cat_empty_continue")
                filter == MovieFilter.Watched -> tr("cat_empty_watched")
                selection == CategorySelection.Favorites -> tr("s_movies_empty_favorites")
                selection == CategorySelection.ContinueWatching -> tr("cat_empty_continue")
                selection == CategorySelection.Watched -> tr("cat_empty_watched")
                else -> tr("s_movies_empty_category")
            },
        )
    }
}

// Poster grid with the optional featured hero, header and chip row.
@Composable
private fun ColumnScope.MovieGrid(
    movies: List<Movie>,
    repo: IptvRepository? = null,
    header: (@Composable () -> Unit)? = null,
    topInset: Dp = 0.dp,
    featured: Boolean,
    sliderMovies: List<Movie>? = null,
    sort: String,
    categories: List<Category>,
    chips: (@Composable () -> Unit)?,
    onMovieClick: (Movie) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Movie) -> Unit,
    onHide: (Movie) -> Unit,
    emptyMessage: String,
) {
    // Responsive grid: compact 3 columns, TV 4, otherwise 6.
    val columns = if (LocalIsCompact.current) 3 else if (LocalIsTv.current) 4 else 6
    // sortedByDescending is stable, and a null added or rating counts as 0, so such movies drop to
    // the end. For example, a movie with added 1700000000 sorts ahead of one with no added value.
    val displayMovies = remember(movies, sort) {
        when (sort) {
            "Trending" -> movies.sortedByDescending { it.added ?: 0L }
            "Top Rated" -> movies.sortedByDescending { it.ratingFiveBased ?: 0.0 }
            else -> movies
        }
    }
    // Category names for the hero slides.
    val catNames = remember(categories) { categories.associate { it.id to it.name } }
    // Featured slider source: the given slider movies, else the catalog by rating.
    val sliderSource = remember(movies, sliderMovies) {
        // sliderMovies is non-null except on the All page when no loaded movie is in a new
        // category. Only then is the received list used, highest rating first.
        sliderMovies ?: movies.sortedByDescending { it.ratingFiveBased ?: 0.0 }
    }
    // The badge is always empty, so every slide gets the same blank badge.
    val slideBadge = ""
    // Backdrops are requested only when the grid is featured and heroWantsBackdrop() returns true.
    // The result becomes a map that backdropFor reads per slide by stream id.
    val heroArt = rememberMovieBackdrops(
        sliderSource,
        repo,
        if (featured) heroWantsBackdrop() else false,
    ).toMap()
    val slides = remember(sliderSource, catNames, favoriteIds, heroArt) {
        // At most 15 slides are built. favoriteIds and heroArt are remember keys, so a slide's
        // heart and art update when favorites change or backdrops arrive.
        sliderSource.take(15).map { m ->
            FeaturedSlide(
                m.name,
                m.streamIcon,
                "Movie",
                slideBadge,
                { onMovieClick(m) },
                heroArt.backdropFor(m.streamId),
                m.ratingFiveBased,
                m.added?.let { yearFromUnixSeconds(it) },
                m.categoryId?.let { catNames[it] },
                m.streamId in favoriteIds,
                { onToggleFavorite(m) },
                { onMovieClick(m) },
            )
        }
    }
    // The hero leads the grid when featured and non-empty; off compact layouts it
    // bleeds to the top edge as the first grid item.
    val heroLeads = featured && slides.isNotEmpty()
    // On compact layouts the hero never bleeds. It goes into the shared slider-and-chips item
    // instead.
    val heroBleeds = heroLeads && !LocalIsCompact.current
    val gridState = rememberLazyGridState()
    Box(
        Modifier
            .weight(1f)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
    // The top padding is zero when the hero bleeds, so it reaches the top edge. Otherwise it is
    // topInset, plus 8dp on short screens when the inset is positive: an inset of 56dp on a short
    // screen gives 64dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize().focusRequester(rememberScreenFocus()),
        state = gridState,
        contentPadding = PaddingValues(
            top = if (heroBleeds) 0.dp
                  else topInset + if (topInset > 0.dp && LocalIsShort.current) 8.dp else 0.dp,
            bottom = 12.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Full-bleed hero, first grid item so it scrolls away with the page header.
        if (heroBleeds) item(span = { GridItemSpan(maxLineSpan) }) {
            // The bleeding hero gets topInset itself, because the grid adds no top padding in that
            // case.
            FeaturedSlider(slides, compactHeroHeight = true, topInset = topInset)
            Spacer(Modifier.height(14.dp))
        }
        if (header != null) item(span = { GridItemSpan(maxLineSpan) }) { header() }
        // Featured slider + sort/filter chips share one full-width item.
        if ((featured && !heroBleeds) || chips != null) item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                if (featured && !heroBleeds && slides.isNotEmpty()) {
                    FeaturedSlider(slides, compactHeroHeight = true)
                    Spacer(Modifier.height(14.dp))
                }
                chips?.invoke()
                Spacer(Modifier.height(2.dp))
            }
        }
        // The empty state is a full-span item, so the hero, header and chips above it stay
        // visible. The poster items are keyed by streamId, and a lazy grid requires these keys to
        // be unique within the list.
        if (displayMovies.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Cat-logo empty state.
                EmptyStateCat(emptyMessage)
            }
        } else items(displayMovies, key = { it.streamId }) { m ->
            // Favourite state read from the hoisted set so the heart follows it directly.
            val isFav = m.streamId in favoriteIds
            // isFav is read from favoriteIds passed down from AppState, so the heart's description
            // follows a toggle without refetching the movies.
            PosterCard(
                title = m.name,
                imageUrl = m.streamIcon,
                onClick = { onMovieClick(m) },
                modifier = Modifier.fillMaxWidth(),
                badgeLeading = {
                    var open by remember { mutableStateOf(false) }
                    GhostIconButton(
                        { open = true },
                        Modifier.size(48.dp)
                    ) {
                        Icon(
                            Icons.Filled.MoreVert,
                            null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    AppDropdown(expanded = open, onDismissRequest = { open = false }) {
                        // The menu closes before onHide runs, and onHide calls state.hideMovie
                        // with the movie's stream id and name.
                        AppMenuItem(
                            text = tr("s_movies_clear_watched"),
                            onClick = { open = false; onHide(m) }
                        )
                    }
                },
                badgeAction = {
                    // Favourite toggle, sized to a 48dp touch target.
                    GhostIconButton(
                        { onToggleFavorite(m) },
                        Modifier.size(48.dp)
                    ) {
                        // The content description switches between the remove and add strings
                        // according to isFav. The icon itself is the same in both states.
                        Icon(
                            Icons.Filled.Favorite,
                            contentDescription = if (isFav) tr("s_movies_remove_favorite") else tr("s_movies_add_favorite"),
                            modifier = Modifier.size(18.dp)
                        )
                    }
                },
            )
        }
    }
    // Scroll cue, driven by whether the grid has scrolled away from the top.
    ScrollHint(
        rememberScrollHintVisible(heroLeads) { gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0 },
        Modifier.align(Alignment.BottomCenter),
    )
    } // Box
}

/** Year ("2025") from a UNIX-seconds timestamp (UTC), via integer civil-from-days math. */
fun yearFromUnixSeconds(secs: Long): String {
    // The timestamp becomes a day count shifted by 719468 so that the counting year starts on 1
    // March. floorDiv rounds negative timestamps toward earlier days. Example: secs 0 gives z
    // 719468.
    val z = secs.floorDiv(86400L) + 719468
    // An era is 400 Gregorian years, or 146097 days. For z 719468 the era is 4, which leaves doe
    // 135080.
    val era = z.floorDiv(146097L)
    val doe = z - era * 146097L
    // The leap-day corrections give the year within the era, from 0 to 399. For doe 135080 that is
    // (135080 - 92 + 3 - 0) / 365 = 369.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    // This is the day within that March-based year: 135080 - (134685 + 92 - 3) = 306.
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // mp counts months from March, with 0 meaning March. For doy 306, (1530 + 2) / 153 = 10, which
    // is January.
    val mp = (5 * doy + 2) / 153
    val month = if (mp < 10) mp + 3 else mp - 9
    // January and February close the March-based year, so they belong to the next civil year. For
    // the epoch this gives 369 + 1600 + 1 = 1970.
    val year = yoe + era * 400 + if (month <= 2) 1 else 0
    return year.toString()
}
