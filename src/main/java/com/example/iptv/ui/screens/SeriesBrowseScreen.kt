package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.iptv.data.FollowTokens
import com.example.iptv.domain.Category
import com.example.iptv.domain.Series
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.CategoryBrowser
import com.example.iptv.ui.components.CategorySelection
import com.example.iptv.ui.components.PosterSkeletonGrid
import kotlinx.coroutines.CancellationException

/** Series: category browser with the selected category's series poster grid. */
@Composable
fun SeriesBrowseScreen(state: AppState, contentModifier: Modifier) {
    val repo = state.repository
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var categoriesLoading by remember { mutableStateOf(true) }
    LaunchedEffect(repo, state.refreshToken, state.filterVersion) {
        if (repo == null) return@LaunchedEffect
        categoriesLoading = true
        try {
            categories = repo.seriesCategories()
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            categories = emptyList()
            state.offline = true
        } finally {
            categoriesLoading = false
            state.markDataLoaded()
        }
    }
    CategoryBrowser(
        state,
        categories,
        categoriesLoading,
        tr("nav_series"),
        tr("cat_favorite"),
        tr("cat_continue_watching"), tr("cat_watched"),
        { cat -> state.hideSeriesCategory(cat.id, cat.name) },
        { cat -> FollowTokens.seriesCategory(cat.id) },
        contentModifier,
        "series",
        state.browseOpenAll,
        { state.browseOpenAll = false },
        state.browseOpenCategory?.takeIf { it.first == "series" }?.second,
        { state.browseOpenCategory = null },
    ) { selection, header, topInset ->
        SeriesCategoryContent(state, selection, header, topInset)
    }
}

@Composable
private fun ColumnScope.SeriesCategoryContent(
    state: AppState,
    selection: CategorySelection,
    header: (@Composable () -> Unit)?,
    topInset: Dp,
) {
    val repo = state.repository
    var series by remember(selection) { mutableStateOf<List<Series>?>(null) }
    // Favorites re-filter as they change, like the Movies Favorites page.
    LaunchedEffect(selection, repo, state.refreshToken, state.filterVersion, state.favoriteSeriesIds) {
        if (repo == null) return@LaunchedEffect
        try {
            series = when (selection) {
                CategorySelection.All -> repo.series(null)
                CategorySelection.Favorites -> repo.series(null).filter { it.seriesId in state.favoriteSeriesIds }
                CategorySelection.ContinueWatching -> {
                    val cont = state.continueSeriesIds()
                    repo.series(null).filter { it.seriesId in cont }
                }
                CategorySelection.Watched -> repo.series(null).filter { it.seriesId in state.watchedSeriesIds }
                is CategorySelection.Of -> repo.series(selection.id)
            }
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            series = emptyList()
            state.offline = true
        }
    }
    val shown = series
    if (shown == null) {
        PosterSkeletonGrid(Modifier.weight(1f).fillMaxWidth().padding(top = 4.dp + topInset))
        return
    }
    val onSeriesClick: (Series) -> Unit = { s ->
        state.screen = Screen.SeriesDetail(s.seriesId, s.name, s.cover, Screen.SeriesBrowse())
    }
    val content = SeriesGridItemContent(
        shown,
        state.favoriteSeriesIds,
        state::toggleFavoriteSeries,
        { s -> state.hideSeries(s.seriesId, s.name) },
        onSeriesClick,
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (LocalIsCompact.current) 3 else if (LocalIsTv.current) 4 else 6),
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(top = topInset, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (header != null) item(span = { GridItemSpan(maxLineSpan) }) { header() }
        items(
            shown.size,
            SeriesGridItemKey({ it.seriesId }, shown),
            null,
            SeriesGridContentType(SeriesGridDefaultContentType, shown),
        ) { i -> content(this, i) }
    }
}
