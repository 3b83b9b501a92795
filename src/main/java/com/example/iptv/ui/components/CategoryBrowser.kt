package com.example.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.iptv.domain.Category
import com.example.iptv.state.AppState
import com.example.iptv.ui.ScreenBackHandler

/**
 * Every entry saves exactly three strings so restore can read indices 0 to 2 without checks, and
 * an unrecognised kind restores as All.
 */
private val CategorySelectionSaver: Saver<CategorySelection, Any> = listSaver(
    save = {
        when (it) {
            // Fixed selections carry no id or name, so those slots are filled with empty strings
            // only to keep the length.
            CategorySelection.All -> listOf("all", "", "")
            CategorySelection.Favorites -> listOf("favorites", "", "")
            CategorySelection.ContinueWatching -> listOf("continue", "", "")
            CategorySelection.Watched -> listOf("watched", "", "")
            is CategorySelection.Of -> listOf("of", it.id, it.name)
        }
    },
    restore = {
        val kind = it[0] as String
        val id = it[1] as String
        val name = it[2] as String
        when (kind) {
            "favorites" -> CategorySelection.Favorites
            "continue" -> CategorySelection.ContinueWatching
            "watched" -> CategorySelection.Watched
            "of" -> CategorySelection.Of(id, name)
            else -> CategorySelection.All
        }
    }
)

/**
 * Browse scaffold that toggles between the folder list and the opened category's content.
 *
 * [content] renders the opened category's grid/list so each adopting screen keeps its cards;
 * it receives the selection, the header to place inside the content (null when the header is
 * drawn inline above it), and the top lead-in height.
 */
@Composable
fun CategoryBrowser(
    state: AppState,
    categories: List<Category>,
    loadingCategories: Boolean,
    allLabel: String,
    favoritesLabel: String? = "Favorites",
    continueLabel: String? = "Continue Watching",
    watchedLabel: String? = "Watched",
    onHideCategory: ((Category) -> Unit)? = null,
    /**
     * Optional per-category follow token for the opened-category header; null means no token.
     */
    followTokenFor: ((Category) -> String?)? = null,
    modifier: Modifier = Modifier,
    stateKey: String = "categories",
    openAll: Boolean = false,
    onOpenAllConsumed: () -> Unit = {},
    openCategoryId: String? = null,
    onOpenCategoryConsumed: () -> Unit = {},
    content: @Composable ColumnScope.(CategorySelection, header: (@Composable () -> Unit)?, topLeadIn: Dp) -> Unit
) {
    // Each key is prefixed with stateKey, so screens using the same browser need distinct keys to
    // keep separate saved folders, query and selection.
    var showFolders by rememberSaveable(key = stateKey + "_folders") { mutableStateOf(true) }
    var query by rememberSaveable(key = stateKey + "_query") { mutableStateOf("") }
    var selection by rememberSaveable(key = stateKey + "_sel", stateSaver = CategorySelectionSaver) {
        mutableStateOf<CategorySelection>(CategorySelection.All)
    }
    // The caller should reset openAll after the consume callback so a later true value triggers
    // this again.
    LaunchedEffect(openAll) {
        if (openAll) {
            selection = CategorySelection.All
            query = ""
            showFolders = false
            onOpenAllConsumed()
        }
    }
    // Keyed on the list and loading flag so an open request that arrives before categories load
    // still applies once they do.
    LaunchedEffect(openCategoryId, categories, loadingCategories) {
        val id = openCategoryId ?: return@LaunchedEffect
        // Returning here without consuming leaves the request pending, so the effect reruns once
        // loading ends or the category list changes.
        if (loadingCategories) return@LaunchedEffect
        categories.firstOrNull { it.id == id }?.let { category ->
            selection = CategorySelection.Of(category.id, category.name)
            query = ""
            showFolders = false
        }
        // Consumed even when no category matches the id, so an unknown id leaves the current view
        // unchanged and is not retried.
        onOpenCategoryConsumed()
    }
    // Back is intercepted only while a category is open and returns to the folder list with the
    // search cleared.
    ScreenBackHandler(state, !showFolders) {
        showFolders = true
        query = ""
    }
    val topLeadIn = LocalShellTopSpace.current
    Column(modifier) {
        if (showFolders) {
            ShellTopLeadIn()
            CategoryFolderList(
                categories = categories,
                loading = loadingCategories,
                query = query,
                onQuery = { query = it },
                allLabel = allLabel,
                favoritesLabel = favoritesLabel,
                continueLabel = continueLabel,
                watchedLabel = watchedLabel,
                onOpen = { selection = it; query = ""; showFolders = false },
                onHide = onHideCategory,
                state = state,
                followTokenFor = followTokenFor,
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        } else {
            // Labels for the fixed selections may be null, which shows as an empty title.
            val name = when (val sel = selection) {
                CategorySelection.All -> allLabel
                CategorySelection.Favorites -> favoritesLabel
                CategorySelection.ContinueWatching -> continueLabel
                CategorySelection.Watched -> watchedLabel
                is CategorySelection.Of -> sel.name
            }
            val openCat = selection as? CategorySelection.Of
            // Only an opened real category can have a follow token; its Category is rebuilt from
            // the saved id and name alone.
            val headToken = if (followTokenFor == null || openCat == null) null
            else followTokenFor(Category(id = openCat.id, name = openCat.name))
            val onBackToFolders: () -> Unit = {
                showFolders = true
                query = ""
            }
            val headerBlock: @Composable () -> Unit = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    ShellTopLeadIn()
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        HoverableButton(onBackToFolders) {
                            Text(
                                "← Categories",
                                modifier = Modifier.semantics { role = Role.Button },
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1
                            )
                        }
                        Text(name.orEmpty(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                        if (headToken != null) {
                            Spacer(Modifier.weight(1f))
                            // The config is null until the flow first emits, so the chip must
                            // handle a null config.
                            CategoryFollowChip(
                                token = headToken,
                                config = state.observeCategoryFollowConfig(headToken).collectAsState(initial = null).value,
                                onSetMode = { tok, mode -> state.setCategoryFollowMode(tok, mode) },
                                onConfigure = { tok, cfg -> state.configureCategoryFollow(tok, cfg) },
                                onUnfollow = { tok -> state.unfollowCategory(tok) }
                            )
                        }
                    }
                }
            }
            // With a top lead-in the header scrolls inside the content; otherwise it sits above it.
            val gridHeader: (@Composable () -> Unit)? =
                if (topLeadIn > 0.dp) headerBlock else null
            // Without a lead-in the header is drawn inline here, and content receives null so it
            // does not draw it twice.
            if (gridHeader == null) {
                headerBlock()
            }
            content(selection, gridHeader, topLeadIn)
        }
    }
}
