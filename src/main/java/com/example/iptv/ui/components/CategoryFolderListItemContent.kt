package com.example.iptv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors

/**
 * Item content for one category: a `FolderRow` with optional hide and follow actions;
 * clicking the row picks the category.
 */
class CategoryFolderListItemContent(
    private val items: List<Category>,
    private val followTokenFor: ((Category) -> String)?,
    private val onHideCategory: ((Category) -> Unit)?,
    private val state: AppState,
    private val onPick: (CategorySelection) -> Unit,
    ) {
    /**
     * Reads items by position, so items must be the same list whose size the lazy list was given.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Follow token, or null when no token function is supplied (then no follow action).
        val token = followTokenFor?.invoke(cat)
        // A blank name (empty or whitespace only) would render an empty row, so the translated
        // placeholder is shown instead.
        val displayName = if (cat.name.isBlank()) tr("s_catbrowser_untitled") else cat.name
        // Hide and follow actions are null when their inputs are absent, which FolderRow takes as
        // no action; followed is false without a token.
        FolderRow(
            name = displayName,
            icon = Icons.Filled.Folder,
            tint = NasaColors.text1,
            onHide = onHideCategory?.let { h -> { h(cat) } },
            followed = token != null && state.isFollowing(token),
            onFollow = token?.let { t -> { state.toggleFollow(t, cat.name) } },
            onClick = { onPick(CategorySelection.Of(cat.id, cat.name)) },
        )
    }
}
