/*
 * Renders the category at an index of items as a folder row, wrapping its pick and optional hide
 * callbacks in remembered action objects.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

class CategoryFolderItem(
    val items: List<Category>,
    val onHideCategory: ((Category) -> Unit)?,
    val onPick: (Category) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val cat = items[i]
        // A blank name falls back to the tr text. Without onHideCategory, onRowSelection is null.
        // Each action object is kept until its callback or category changes.
        FolderRow(
            label = cat.name.ifBlank { tr("s_livetv_untitled") },
            icon = Icons.Filled.Folder,
            tone = NasaColors.text1,
            onRowSelection = onHideCategory?.let { hide -> remember(hide, cat) { HideCategoryAction(hide, cat) } },
            onClick = remember(onPick, cat) { PickCategoryAction(onPick, cat) },
        )
    }
}
