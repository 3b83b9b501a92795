package com.example.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.iptv.domain.Category
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors

// Stores the selection as a tag followed by the category id and name for "of".
private val CategorySelectionSaver = listSaver<CategorySelection, Any?>(
    save = { sel ->
        when (sel) {
            // These tags have to match the strings restore checks. A missing or unknown tag
            // restores as All.
            CategorySelection.All -> listOf("all")
            CategorySelection.Favorites -> listOf("fav")
            CategorySelection.ContinueWatching -> listOf("cont")
            CategorySelection.Watched -> listOf("watched")
            is CategorySelection.Of -> listOf("of", sel.id, sel.name)
        }
    },
    restore = { l ->
        when (l.getOrNull(0) as String?) {
            "of" -> CategorySelection.Of(l[1] as String, l[2] as String)
            "fav" -> CategorySelection.Favorites
            "cont" -> CategorySelection.ContinueWatching
            "watched" -> CategorySelection.Watched
            else -> CategorySelection.All
        }
    }
)

@Composable
fun CategoryBrowser(
    state: AppState,
    categories: List<Category>,
    loadingCategories: Boolean,
    allLabel: String,
    favoritesLabel: String,
    continueLabel: String,
    watchedLabel: String,
    onHideCategory: (Category) -> Unit,
    followTokenFor: (Category) -> String?,
    modifier: Modifier = Modifier,
    stateKey: String = "",
    openAll: Boolean = false,
    onOpenAllConsumed: () -> Unit = {},
    openCategoryId: String? = null,
    onOpenCategoryConsumed: () -> Unit = {},
    content: @Composable (
        selection: CategorySelection,
        query: String,
        onQueryChange: (String) -> Unit,
        header: @Composable () -> Unit
    ) -> Unit
) {
    // All three values are keyed on stateKey. Changing it resets the view to All with an empty
    // query and the folder list shown.
    var selection by rememberSaveable(stateKey, stateSaver = CategorySelectionSaver) {
        mutableStateOf<CategorySelection>(CategorySelection.All)
    }

    var query by rememberSaveable(stateKey) { mutableStateOf("") }
    var showFolders by rememberSaveable(stateKey) { mutableStateOf(true) }

    // Keyed on the flag itself, so the caller has to reset it through onOpenAllConsumed. Otherwise
    // a second request with true would not run this again.
    LaunchedEffect(openAll) {
        if (openAll) {
            selection = CategorySelection.All
            query = ""
            showFolders = false
            onOpenAllConsumed()
        }
    }

    // Runs again whenever categories changes, so an id requested before its category has loaded is
    // applied once it appears. Until the id is found, the request stays pending and
    // onOpenCategoryConsumed is not called.
    LaunchedEffect(openCategoryId, categories) {
        val id = openCategoryId ?: return@LaunchedEffect
        val cat = categories.firstOrNull { it.id == id } ?: return@LaunchedEffect
        selection = CategorySelection.Of(cat.id, cat.name)
        query = ""
        showFolders = false
        onOpenCategoryConsumed()
    }

    Box(modifier) {
        val onQueryChanged: (String) -> Unit = { query = it }

        // Picking a folder always clears the search and switches to the content view.
        val onSelectionChanged: (CategorySelection) -> Unit = {
            selection = it
            query = ""
            showFolders = false
        }

        val onBackToFolders: () -> Unit = { showFolders = true }

        if (showFolders) {
            CategoryFolderList(
                categories = categories,
                loading = loadingCategories,
                allLabel = allLabel,
                favoritesLabel = favoritesLabel,
                continueLabel = continueLabel,
                watchedLabel = watchedLabel,
                onHideCategory = onHideCategory,
                followTokenFor = followTokenFor,
                state = state,
                onPick = onSelectionChanged
            )
        } else {
            val headName = when (val s = selection) {
                CategorySelection.All -> allLabel
                CategorySelection.Favorites -> favoritesLabel
                CategorySelection.ContinueWatching -> continueLabel
                CategorySelection.Watched -> watchedLabel
                is CategorySelection.Of -> s.name
            }

            // This is null for the built-in selections, and also when the selected category is no
            // longer in the list or has no follow token. In those cases the header gets no follow
            // toggle.
            val heart = when (val s = selection) {
                is CategorySelection.Of -> categories.firstOrNull { it.id == s.id }?.let(followTokenFor)
                else -> null
            }

            val header: @Composable () -> Unit = {
                val isFollowing = heart != null && state.isFollowing(heart)
                val onToggleFav: (() -> Unit)? = heart?.let {
                    // Reuses the same toggle lambda across recompositions until the state, token
                    // or header name changes.
                    remember(state, it, headName) { { state.toggleFollow(it, headName) } }
                }

                CategoryHeader(headName, onBackToFolders, isFollowing, onToggleFav)

                Spacer(Modifier.height(12.dp))
            }

            // The header is handed to content, which decides where to place it.
            content(selection, query, onQueryChanged, header)
        }
    }
}

@Composable
private fun CategoryFolderList(
    categories: List<Category>,
    loading: Boolean,
    allLabel: String,
    favoritesLabel: String,
    continueLabel: String,
    watchedLabel: String,
    onHideCategory: (Category) -> Unit,
    followTokenFor: (Category) -> String?,
    state: AppState,
    onPick: (CategorySelection) -> Unit
) {
    // Folders are shown sorted by name and sorted again only when categories changes.
    val items = remember(categories) { categories.sortedBy { it.name } }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(vertical = 2.dp)
    ) {
        item { FolderRow(allLabel, Icons.Filled.Apps, NasaColors.accent) { onPick(CategorySelection.All) } }
        item { FolderRow(favoritesLabel, Icons.Filled.Favorite, NasaColors.danger) { onPick(CategorySelection.Favorites) } }
        item { FolderRow(continueLabel, Icons.Filled.History, NasaColors.info) { onPick(CategorySelection.ContinueWatching) } }
        item { FolderRow(watchedLabel, Icons.Filled.CheckCircle, NasaColors.accent) { onPick(CategorySelection.Watched) } }

        // The spinner sits between the fixed rows and the category rows, and categories already
        // loaded are still listed below it.
        if (loading) {
            item { CircularProgressIndicator() }
        }

        // Category ids must be unique, because they are the lazy item keys.
        items(items, key = { it.id }) { cat ->
            val token = followTokenFor(cat)
            FolderRow(
                cat.name,
                Icons.Filled.Folder,
                NasaColors.text2,
                onHide = { onHideCategory(cat) },
                following = token != null && state.isFollowing(token),
                onFollow = token?.let { { state.toggleFollow(it, cat.name) } }
            ) {
                onPick(CategorySelection.Of(cat.id, cat.name))
            }
        }
    }
}
