/*
 * Shows a category browser that switches between a searchable folder list and the opened
 * category's content, which the caller draws through the content lambda. Which view is shown, the
 * search text and the current selection are kept with rememberSaveable under keys built from
 * stateKey, so the browser survives recreation and two browsers with different keys stay apart.
 * Callers can request a jump through openAll or openCategoryId; effects apply the request and then
 * call the matching consumed callback. Folder rows come from the name-filtered category list, and
 * each row may carry a menu with Open, Hide and follow actions that call back into AppState.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.filterByFoldedName
import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.theme.Spacing
import com.example.iptv.ui.ScreenBackHandler

/**
 * Encodes a selection as a three-element list of kind, id and name, for example Of("42", "News")
 * becomes ["of", "42", "News"]. The fixed selections pad with empty strings so restore can always
 * read indices 0 to 2. Any kind it does not recognise restores as All.
 */
private val CategorySelectionSaver: Saver<CategorySelection, Any> = listSaver(
    save = {
        when (it) {
            CategorySelection.All -> listOf("all", "", "")
            CategorySelection.Favorites -> listOf("favorites", "", "")
            CategorySelection.ContinueWatching -> listOf("continue", "", "")
            CategorySelection.Watched -> listOf("watched", "", "")
            is CategorySelection.Of -> listOf("of", it.id, it.name)
        }
    },
    restore = {
        val kind = it[0]
        val id = it[1]
        val name = it[2]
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
    // True shows the folder list and false shows the opened category. The key is stateKey plus a
    // suffix, such as "categories_folders" by default, so each key's saved values are kept
    // separately.
    var showFolders by rememberSaveable(key = stateKey + "_folders") { mutableStateOf(true) }
    var query by rememberSaveable(key = stateKey + "_query") { mutableStateOf("") }
    // The selection uses the custom saver above and starts as All, so a first open with no saved
    // state shows the All folder.
    var selection by rememberSaveable(key = stateKey + "_sel", stateSaver = CategorySelectionSaver) {
        mutableStateOf<CategorySelection>(CategorySelection.All)
    }
    // The effect restarts only when openAll changes value, so while it stays true the request is
    // not applied again. When true it opens All with an empty query, skipping the folder list,
    // then reports the request as consumed.
    LaunchedEffect(openAll) {
        if (openAll) {
            selection = CategorySelection.All
            query = ""
            showFolders = false
            onOpenAllConsumed()
        }
    }
    // The effect is keyed on the id, the category list and the loading flag, so a request that
    // arrives before categories load waits and re-runs when the list or the flag changes. Once
    // loading is false the request is always consumed, even when no category has that id, in which
    // case nothing changes. Example: id "7" while loading does nothing; after loading, if "7"
    // exists it is opened, otherwise only the consumed callback runs.
    LaunchedEffect(openCategoryId, categories, loadingCategories) {
        // A null id means no pending request, so the effect returns without calling the consumed
        // callback.
        val id = openCategoryId ?: return@LaunchedEffect
        if (loadingCategories) return@LaunchedEffect
        categories.firstOrNull { it.id == id }?.let { category ->
            selection = CategorySelection.Of(category.id, category.name)
            query = ""
            showFolders = false
        }
        onOpenCategoryConsumed()
    }
    // The handler receives !showFolders, which is true only while a category is open. Its action
    // returns to the folder list and clears the search text.
    ScreenBackHandler(state, !showFolders) {
        showFolders = true
        query = ""
    }
    // The shell's top space decides where the category header is drawn further down.
    val topLeadIn = LocalShellTopSpace.current
    Column(modifier) {
        if (showFolders) {
            ShellTopLeadIn()
            // The list fills the remaining height through weight(1f). Opening a folder clears the
            // search so the list starts unfiltered next time.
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
            // The fixed folders' labels can be null, so name is nullable and is passed on through
            // orEmpty().
            val name = when (val sel = selection) {
                CategorySelection.All -> allLabel
                CategorySelection.Favorites -> favoritesLabel
                CategorySelection.ContinueWatching -> continueLabel
                CategorySelection.Watched -> watchedLabel
                is CategorySelection.Of -> sel.name
            }
            val openCat = selection as? CategorySelection.Of
            // A follow token is looked up only for a real category and only when a token function
            // was given. The Category is rebuilt from just the saved id and name, since the
            // selection stores nothing more.
            val headToken = if (followTokenFor == null || openCat == null) null
            else followTokenFor(Category(id = openCat.id, name = openCat.name))
            val onBackToFolders: () -> Unit = {
                showFolders = true
                query = ""
            }
            // The header block is composed in one of two places, chosen below. The back action
            // here does the same as the system back handler.
            val headerBlock: @Composable () -> Unit = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    ShellTopLeadIn()
                    CategoryHeader(
                        name = name.orEmpty(),
                        onBack = onBackToFolders,
                        following = headToken != null && state.isFollowing(headToken),
                        onToggleFollow = headToken?.let { { state.toggleFollow(it, name.orEmpty()) } },
                    )
                }
            }
            // With a top lead-in the header scrolls inside the content; otherwise it sits above it.
            val gridHeader: (@Composable () -> Unit)? =
                if (topLeadIn > 0.dp) headerBlock else null
            // Example: with a top lead-in of 0 dp the header is drawn here and content gets null.
            // With 24 dp content gets the header and has to place it itself, so it scrolls with
            // the items.
            if (gridHeader == null) {
                headerBlock()
            }
            content(selection, gridHeader, topLeadIn)
        }
    }
}

// Folder list of categories: header, search field, and either a loading indicator
// (while the first categories are still loading) or the lazy list of folders.
@Composable
private fun CategoryFolderList(
    categories: List<Category>,
    loading: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    allLabel: String,
    favoritesLabel: String?,
    continueLabel: String?,
    watchedLabel: String?,
    onOpen: (CategorySelection) -> Unit,
    onHide: ((Category) -> Unit)? = null,
    state: AppState,
    followTokenFor: ((Category) -> String?)? = null,
    modifier: Modifier = Modifier,
) {
    // Filtering runs only when the category list or the query changes, not on every recomposition.
    val filtered = remember(categories, query) {
        filterByFoldedName(categories, query) { it.name }
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
    ) {
        // Title row: the spacer with weight(1f) pushes the hint text to the right edge.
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
            Spacer(Modifier.weight(1f))
            Text(
                tr("s_catbrowser_pick_folder"),
                color = NasaColors.text2,
                fontSize = 11.sp,
            )
        }
        // A 1 dp divider. A second one follows the search field.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(NasaColors.line)
        )
        Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            CategorySearchField(query, onQuery, tr("s_catbrowser_search_categories"))
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(NasaColors.line)
        )
        // The spinner is shown only while loading with nothing to show yet. If categories are
        // already present during a reload, the list stays visible.
        if (loading && categories.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AppLoading(size = 56.dp)
            }
        } else {
            // The focus requester comes from rememberScreenFocus, which receives the loading flag.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(rememberScreenFocus(loading)),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // The LazyListScope is passed as this, because buildFolderItems is a plain
                // function that adds items to that scope.
                buildFolderItems(
                    query,
                    filtered,
                    allLabel,
                    onOpen,
                    favoritesLabel,
                    continueLabel,
                    watchedLabel,
                    followTokenFor,
                    onHide,
                    state,
                    this,
                )
            }
        }
    }
}

/**
 * Adds the folder rows to [scope]: the fixed folders (only those with a label, and only while not
 * searching), one row per filtered category, and the empty-state row when a search matches none.
 */
private fun buildFolderItems(
    query: String,
    filtered: List<Category>,
    allLabel: String,
    onPick: (CategorySelection) -> Unit,
    favoritesLabel: String?,
    continueLabel: String?,
    watchedLabel: String?,
    followTokenFor: ((Category) -> String?)?,
    onHideCategory: ((Category) -> Unit)?,
    state: AppState,
    scope: LazyListScope,
) = with(scope) {
    // Fixed folders appear only when the query is blank. All is always added, and the others only
    // when their label is non-null. Example: with favoritesLabel null the list starts with All,
    // Continue Watching and Watched.
    if (query.isBlank()) {
        item { FolderRow(allLabel, Icons.Filled.Apps, NasaColors.accent) { onPick(CategorySelection.All) } }
        favoritesLabel?.let { item { FolderRow(it, Icons.Filled.Favorite, NasaColors.danger) { onPick(CategorySelection.Favorites) } } }
        continueLabel?.let { item { FolderRow(it, Icons.Filled.History, NasaColors.info) { onPick(CategorySelection.ContinueWatching) } } }
        watchedLabel?.let { item { FolderRow(it, Icons.Filled.CheckCircle, NasaColors.accent) { onPick(CategorySelection.Watched) } } }
    }
    // Rows are keyed by category id, so ids must be unique within the filtered list, because
    // LazyColumn rejects duplicate keys.
    items(filtered, key = { it.id }) { cat ->
        // Follow token, or null when no token function is supplied (then no follow action).
        val token = followTokenFor?.invoke(cat)
        // Only the displayed text falls back to the untitled label. Selection and follow still use
        // the raw, possibly blank, name.
        val displayName = if (cat.name.isBlank()) tr("s_catbrowser_untitled") else cat.name
        FolderRow(
            name = displayName,
            icon = Icons.Filled.Folder,
            tint = NasaColors.text1,
            onHide = onHideCategory?.let { h -> { h(cat) } },
            following = token != null && state.isFollowing(token),
            onFollow = token?.let { t -> { state.toggleFollow(t, cat.name) } },
            onClick = { onPick(CategorySelection.Of(cat.id, cat.name)) },
        )
    }
    // With a blank query and no categories there is no empty-state row; the fixed folders still
    // fill the list.
    if (filtered.isEmpty() && query.isNotBlank()) {
        item { CategoryEmptyStateRow(tr("category_empty")) }
    }
}

/** The muted line shown in place of rows when a search matches no category. */
@Composable
private fun CategoryEmptyStateRow(text: String) {
    // Padding matches the vertical rhythm of the folder rows so the message lines up in the same
    // list.
    Text(text, color = NasaColors.text2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp))
}

// ── One folder row with its menu ──────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderRow(
    name: String,
    icon: ImageVector,
    tint: Color,
    onHide: (() -> Unit)? = null,
    following: Boolean = false,
    onFollow: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Either state highlights the card, so it stays highlighted while its menu is open even after
    // focus moves into the menu.
    var menuOpen by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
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
            // With an unspecified tint the icon is drawn plain in the primary colour. Otherwise it
            // sits on a rounded badge of the tint with a white glyph, padded 4 dp inside its 24 dp
            // box.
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
            // The menu button exists only when onHide is given, so a row without onHide shows no
            // follow item either, even if onFollow is set.
            if (onHide != null) {
                Box(Modifier.clip(CircleShape)) {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, tr("more"))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The focus requester is attached to the Open item, the first entry in the
                        // menu.
                        val openFocusRequester = rememberScreenFocus()
                        // Open closes the menu first and then runs the same action as tapping the
                        // card.
                        DropdownMenuItem(
                            text = { OpenItemText() },
                            onClick = { menuOpen = false; onClick() },
                            leadingIcon = { OpenItemIcon() },
                            modifier = Modifier.focusRequester(openFocusRequester),
                        )
                        // Hide and follow also close the menu before running their action, so the
                        // row does not stay highlighted through menuOpen.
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
                        // The label and icon reflect the following value passed when the row was
                        // composed. The toggle itself is done by the onFollow action.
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

/**
 * These fixed text and icon pieces are used by the Open and Hide menu items. Their strings are
 * literal rather than looked up with tr.
 */
@Composable
private fun OpenItemText() = Text("Open")

@Composable
private fun OpenItemIcon() = Icon(Icons.Filled.FolderOpen, contentDescription = null)

@Composable
private fun HideItemText() = Text("Hide")

@Composable
private fun HideItemIcon() = Icon(Icons.Filled.VisibilityOff, contentDescription = null)

/**
 * Header row of a category detail view: a back-to-categories button, the category
 * title and, when [onToggleFollow] is given, a follow toggle.
 */
@Composable
private fun CategoryHeader(
    name: String,
    onBack: () -> Unit,
    following: Boolean = false,
    onToggleFollow: (() -> Unit)? = null,
) {
    // The back pill and the optional follow pill keep their natural width, while the title takes
    // the rest through weight(1f) and ellipsizes on one line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                .clickable(onClick = onBack)
                .padding(start = 6.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "Back to categories",
                tint = NasaColors.text1,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(2.dp))
            Text(
                text = tr("s_catbrowser_categories"),
                color = NasaColors.text1,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = name,
            color = NasaColors.text0,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The follow pill appears only when a toggle action exists. Its background, border, icon
        // and text all switch together on following.
        if (onToggleFollow != null) {
            Spacer(Modifier.width(10.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (following) NasaColors.accentSoft else NasaColors.bg2)
                    .border(
                        1.dp,
                        if (following) NasaColors.accent else NasaColors.line,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(onClick = onToggleFollow)
                    .padding(start = 8.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (following) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
                    contentDescription = null,
                    tint = if (following) NasaColors.accent else NasaColors.text1,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (following) tr("follow_following") else tr("follow_follow"),
                    color = if (following) NasaColors.accent else NasaColors.text1,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * The tvEntry object from rememberTvTextEntry supplies the modifiers and flags used below. The
 * keyboard spec reads the query through a lambda, so it always sees the current text.
 */
@Composable
private fun CategorySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
) {
    val tvEntry = rememberTvTextEntry(
        keyboard = TvKeyboardSpec(
            text = { query },
            onText = onQueryChange,
            hint = placeholder,
        ),
    )
    // A 999 dp corner radius is more than half the 40 dp height, so the field is drawn as a pill.
    // When tvEntry.ringed is set, the border becomes a 2 dp accent ring.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(NasaColors.bg2)
            .border(
                if (tvEntry.ringed) 2.dp else 1.dp,
                if (tvEntry.ringed) NasaColors.accent else NasaColors.line,
                RoundedCornerShape(999.dp),
            )
            .then(tvEntry.wrapper)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Search, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = NasaColors.text2,
        )
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f)) {
            // BasicTextField has no placeholder of its own, so the hint is drawn beneath it in the
            // same Box and only while the query is empty.
            if (query.isEmpty()) Text(
                placeholder, color = NasaColors.text2,
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth().then(tvEntry.field),
                textStyle = TextStyle(color = NasaColors.text0, fontSize = 12.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                cursorBrush = SolidColor(NasaColors.accent),
                singleLine = true,
            )
            // Overlay that turns a tap on the field into a request to start editing.
            if (tvEntry.needsTapCatcher) Box(Modifier.matchParentSize().then(tvEntry.tapToEdit))
            // The keyboard host from tvEntry is placed inside the field's Box.
            tvEntry.KeyboardHost()
        }
        // The clear button appears only when there is text. It empties the query through the same
        // callback that typing uses.
        if (query.isNotEmpty()) {
            Box(
                Modifier.size(24.dp).clip(RoundedCornerShape(50)).clickable { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Clear", modifier = Modifier.size(14.dp), tint = NasaColors.text2)
            }
        }
    }
}
