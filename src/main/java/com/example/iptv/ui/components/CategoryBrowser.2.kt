package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.filterByFoldedName
import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors

// Folder list of categories: header, search field, and either a loading indicator
// (while the first categories are still loading) or the lazy list of folders.
@Composable
private fun CategoryFolderList(
    categories: List<Category>,
    loading: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    allLabel: String,
    favoritesLabel: String,
    continueLabel: String,
    watchedLabel: String,
    onPick: (CategorySelection) -> Unit,
    onHideCategory: ((Category) -> Unit)? = null,
    state: AppState,
    followTokenFor: ((Category) -> String)? = null,
    modifier: Modifier = Modifier,
) {
    // Re-filters only when the category list or query changes, so other recompositions reuse the
    // last result.
    val filtered = remember(categories, query) {
        filterByFoldedName(categories, query) { foldedNameOf(it) }
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("s_catbrowser_categories"),
                color = NasaColors.text0,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Takes up the free width, pushing the hint text to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                tr("s_catbrowser_pick_folder"),
                color = NasaColors.text2,
                fontSize = 11.sp,
            )
        }
        // A 1dp divider between the header and the search field.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(NasaColors.line)
        )
        Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            CategorySearchField(query, onQueryChange, tr("s_catbrowser_search_categories"))
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(NasaColors.line)
        )
        // The spinner shows only while loading with no categories yet; once any arrive, the list
        // renders them even if loading continues. A finished load with no categories falls through
        // to an empty list.
        if (loading && categories.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AppLoading(size = 56.dp)
            }
        } else {
            // The focus requester sits on the list, so it is attached only when the list branch is
            // shown, not during the spinner.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(rememberScreenFocus(loading)),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // Items come from the filtered list, not the raw categories. The query is passed
                // too, and `this` hands over the LazyColumn scope the items are added to.
                buildFolderItems(
                    query,
                    filtered,
                    allLabel,
                    onPick,
                    favoritesLabel,
                    continueLabel,
                    watchedLabel,
                    followTokenFor,
                    onHideCategory,
                    state,
                    this,
                )
            }
        }
    }
}
