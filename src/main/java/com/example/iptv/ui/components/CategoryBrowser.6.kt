package com.example.iptv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState

// ── Folder list ─────────────────────────────

/** Sti-fire genereret + dine kategorier. Klick åbner den pågældende kategori i den samlede liste. */
@Composable
private fun CategoryFolderList(
    categories: List<String>,
    loading: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    allLabel: String,
    favoritesLabel: String,
    continueLabel: String,
    watchedLabel: String,
    onPick: (String) -> Unit,
    onHideCategory: (String) -> Unit,
    state: AppState,
    followTokenFor: (categoryName: String) -> String,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Filtering runs on every recomposition with the current query; the four generated rows below
    // ignore it and are only shown when the query is blank.
    val filtered = filterCategories(categories, query)
    Column(modifier) {
        CategorySearchField(query, onQueryChange, placeholder = tr("search_category"))
        // The skeleton appears only while loading with nothing loaded yet. Once any category
        // arrives it disappears, even if loading is still true, and the real rows take over.
        if (loading && categories.isEmpty()) {
            CategorySkeletonRows(count = 5)
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While searching, the generated folders are left out so only matching categories are
            // listed and the empty-state row can appear.
            if (query.isBlank()) {
                item {
                    GeneratedFolderRow(
                        Icons.Filled.LiveTv,
                        allLabel,
                        colorLong(RailItem.AllChannels),
                    ) { onPick(ALL_CHANNELS_TARGET) }
                }
                item {
                    GeneratedFolderRow(
                        Icons.Filled.Favorite,
                        favoritesLabel,
                        colorLong(RailItem.Favorites),
                    ) { onPick(FAVORITES_TARGET) }
                }
                item {
                    GeneratedFolderRow(
                        Icons.Filled.History,
                        continueLabel,
                        colorLong(RailItem.Continue),
                    ) { onPick(CONTINUE_TARGET) }
                }
                item {
                    GeneratedFolderRow(
                        Icons.Filled.CheckCircle,
                        watchedLabel,
                        colorLong(RailItem.Watched),
                    ) { onPick(WATCHED_TARGET) }
                }
            }
            // The token from followTokenFor serves as both the follow key and the pick target, so
            // opening a category passes the token, not the raw display name.
            items(filtered) { name ->
                val followToken = followTokenFor(name)
                FolderRow(
                    name = name,
                    icon = Icons.Filled.Folder,
                    tint = Color(0xFF26A69A),
                    onHide = { onHideCategory(name) },
                    following = state.followedCategories.contains(followToken),
                    onFollow = { state.toggleCategoryFollow(followToken) },
                    onClick = { onPick(followToken) },
                )
            }
            // With a blank query and no categories there is no empty-state row; the four generated
            // folders still fill the list.
            if (filtered.isEmpty() && query.isNotBlank()) {
                item { CategoryEmptyStateRow(tr("category_empty")) }
            }
        }
    }
}

// ── One folder row with its menu ──────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderRow(
    name: String,
    icon: ImageVector,
    tint: Color,
    onHide: (() -> Unit)?,
    following: Boolean = false,
    onFollow: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Menu and focus state are remembered per row, so opening one row's menu does not affect the
    // others.
    var menuOpen by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // The highlight also holds while the menu is open, because focus moves into the dropdown and
    // the card would otherwise lose its focused look.
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(
            containerColor = if (focused || menuOpen) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
        border = BorderStroke(
            if (focused || menuOpen) 2.dp else 1.dp,
            if (focused || menuOpen) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.outlineVariant
            },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Color.Unspecified means no badge: the icon keeps the 24dp size in the primary color.
            // Any other tint draws a rounded badge with 4dp inner padding, leaving a 16dp white
            // glyph.
            val iconModifier = Modifier.size(24.dp).let { base ->
                if (tint == Color.Unspecified) base else base.background(tint, RoundedCornerShape(8.dp)).padding(4.dp)
            }
            Icon(
                icon,
                null,
                modifier = iconModifier,
                tint = if (tint == Color.Unspecified) MaterialTheme.colorScheme.primary else Color.White,
            )
            Spacer(Modifier.width(12.dp))
            Text(name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The overflow menu exists only when onHide is given; a row with onFollow but no
            // onHide shows no menu, so it cannot be followed from here.
            if (onHide != null) {
                Box(Modifier.clip(CircleShape)) {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, tr("more"))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        val openFocusRequester = rememberScreenFocus()
                        DropdownMenuItem(
                            text = { OpenItemText() },
                            onClick = { menuOpen = false; onClick() },
                            leadingIcon = { OpenItemIcon() },
                            modifier = Modifier.focusRequester(openFocusRequester),
                        )
                        onHide?.let {
                            DropdownMenuItem(
                                text = { HideItemText() },
                                onClick = {
                                    menuOpen = false
                                    it()
                                },
                                leadingIcon = { HideItemIcon() },
                            )
                        }
                        // Label and icon reflect the following value from the last composition;
                        // after toggling they update only when the caller passes the new value.
                        onFollow?.let {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (following) {
                                            tr("follow_category_following")
                                        } else {
                                            tr("follow_category")
                                        },
                                    )
                                },
                                onClick = {
                                    menuOpen = false
                                    it()
                                },
                                leadingIcon = {
                                    Icon(
                                        if (following) {
                                            Icons.Filled.NotificationsActive
                                        } else {
                                            Icons.Filled.NotificationsNone
                                        },
                                        contentDescription = null,
                                    )
                                },
                            )
                        }

                    }
                }
            }
        }
    }
}

// ── System folders ────────────────

/** En systemmappe med ensartet look: generiseret ikon + eget navn + valgfri antalsmærkat. */
@Composable

private fun GeneratedFolderRow(icon: ImageVector, title: String, color: Long, count: Int? = null, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = colorFromLong(color))
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Only a null count hides the badge; zero still shows as "0".
            if (count != null) Text("$count", style = MaterialTheme.typography.labelMedium)
        }
    }
}

// ── Header above an open category: back + name + follow action ──────────────────

@Composable
private fun CategoryHeader(
    name: String,
    onBack: () -> Unit,
    following: Boolean = false,
    onToggleFollow: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("back")) }
        Text(name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))

        // Without onToggleFollow the header shows only back and name, with no follow button.
        if (onToggleFollow != null) {
            CategoryFollowButton(
                following = following,
                onClick = onToggleFollow,
            )
        }
    }
}

@Composable
private fun CategoryFollowButton(
    following: Boolean,
    onClick: () -> Unit,
) {
    // Zero horizontal padding together with TextOverflow.Visible means a long label is drawn past
    // the button edge instead of being cut off with an ellipsis.
    val horizontalPadding = 0.dp
    // A filled button invites following; once followed, the outlined button shows the current
    // state and tapping it toggles back.
    if (following) {
        OutlinedButton(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = horizontalPadding),
        ) {
            Text(tr("follow_category_following"), maxLines = 1, overflow = TextOverflow.Visible)
        }
    } else {
        Button(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = horizontalPadding),
        ) {
            Text(tr("follow_category"), maxLines = 1, overflow = TextOverflow.Visible)
        }
    }
}

// ── Shared search field ──────────────────────────────────────────────────────────

/** Fokusbar tekstboks til søgeteksten. */
@Composable
private fun CategorySearchField(query: String, onQueryChange: (String) -> Unit, placeholder: String) {
    // The field is fully controlled: it shows the query it is given, so typing has an effect only
    // if the caller stores the new value and passes it back.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        placeholder = { Text(placeholder) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing goes through onQueryChange like typing does, so the caller's state
                // stays the single source; the button is hidden once the query is empty.
                IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Filled.Close, tr("clear")) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
