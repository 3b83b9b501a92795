/*
 * Draws the live TV screen as two side-by-side lists, folders on the left and channels on the
 * right, plus the shared row composables that draw them. Two effects load data from
 * state.repository. One fetches the categories; the other fetches the picked category's channels
 * or, in favourites mode, every channel filtered down to the favourite ids. Tapping a folder
 * changes the local categoryId and favorites values, which restarts the channel effect. Both
 * effects set state.offline when a load fails, and hide, favourite and open actions go straight to
 * AppState.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn
import kotlinx.coroutines.CancellationException

/** Live TV: category folders (with the favourites folder) beside the picked folder's channels. */
@Composable
fun LiveTvScreen(state: AppState, contentModifier: Modifier) {
    // While the repository is null, both effects return at once, so both lists stay empty.
    val repo = state.repository
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Starts on the category of the last played channel; null shows every channel.
    var categoryId by remember { mutableStateOf(state.lastLiveCategoryId) }
    // True while the favourites folder is shown. The favourites row sets it; picking a category
    // clears it.
    var favorites by remember { mutableStateOf(false) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // The effect reruns when the repository changes or when refreshToken or filterVersion change,
    // so bumping either value reloads the folders.
    LaunchedEffect(repo, state.refreshToken, state.filterVersion) {
        if (repo == null) return@LaunchedEffect
        // Cancellation is rethrown rather than caught, so a load cut short by a key change is not
        // reported as offline. The finally block runs whether the load succeeds, fails or is
        // cancelled; a null repository skips it.
        try {
            categories = repo.liveCategories()
            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            // A failed load clears any earlier folders instead of keeping stale ones.
            categories = emptyList()
            state.offline = true
        } finally {
            state.markDataLoaded()
        }
    }
    // The favourites folder follows favoriteChannelIds, so an unfavourited channel leaves it.
    LaunchedEffect(repo, categoryId, favorites, state.refreshToken, state.filterVersion, if (favorites) state.favoriteChannelIds else null) {
        // While favorites is false, the last key is the constant null, so favouriting a channel
        // inside a normal category does not reload the list.
        if (repo == null) return@LaunchedEffect
        channels = try {
            // Favourites span every category. All streams are fetched with a null category and
            // kept only if their streamId is a favourite, and categoryId is ignored.
            if (favorites) repo.liveStreams(null).filter { it.streamId in state.favoriteChannelIds }
            else repo.liveStreams(categoryId)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            // This effect only sets offline; it is cleared only by a successful category load.
            state.offline = true
            emptyList()
        }
    }
    // Built again on each recomposition from the current categories. Selecting a folder clears
    // favorites first, so the category's channels replace the favourites list.
    val folderItem = CategoryFolderItem(
        categories,
        { cat -> state.hideLiveCategory(cat.id, cat.name) },
        { cat -> favorites = false; categoryId = cat.id },
    )
    // Remembered on state, so the same toggle object is reused across recompositions and rebuilt
    // only if state changes.
    val onToggleFavorite = remember(state) { ChannelListFavoriteToggle(state) }
    // A click passes openLiveChannel the whole list currently shown, not just the tapped channel,
    // together with Screen.LiveTv.
    val channelItem = ChannelListItem(
        channels,
        state.selectedChannel,
        state.favoriteChannelIds,
        { ch -> state.openLiveChannel(ch, channels, Screen.LiveTv) },
        onToggleFavorite,
        { ch -> state.hideChannel(ch.streamId, ch.name) },
    )
    Column(contentModifier) {
        ShellTopLeadIn()
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take the free width, which pushes the two buttons to the
            // row's end.
            Text(tr("nav_live_tv"), color = NasaColors.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            PrimaryButton(tr("s_livetv_guide"), Icons.Filled.CalendarMonth, { state.screen = Screen.Guide })
            PrimaryButton(tr("s_livetv_multiview"), Icons.Filled.GridView, { state.screen = Screen.MultiView })
        }
        // The weight gives both lists all the height left below the header row.
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LazyColumn(Modifier.width(280.dp).fillMaxHeight()) {
                // Passing null for the hide action means the favourites folder has no hide button.
                // Its click leaves categoryId as it is, so that category comes back once a folder
                // is picked again.
                item { FolderRow(tr("s_livetv_favorites"), Icons.Filled.Favorite, NasaColors.danger, null) { favorites = true } }
                // Counted from the item objects, not the state, so the count and rows come from one list.
                val cats = folderItem.items
                items(cats.size, key = CategoryKeyAt({ it.id }, cats), contentType = CategoryTypeAt(CategoryNoContentType, cats)) { i ->
                    folderItem(this, i)
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                val chans = channelItem.items
                items(chans.size, key = ChannelKeyAt({ it.streamId }, chans), contentType = ChannelTypeAt(ChannelNoContentType, chans)) { i ->
                    channelItem(this, i)
                }
            }
        }
    }
}

/** A folder row: the tinted icon badge, the label and, when [onRowSelection] is given, a hide action. */
@Composable
internal fun FolderRow(
    label: String,
    icon: ImageVector,
    tone: Color,
    onRowSelection: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // Clipping comes before clickable so the press ripple follows the rounded corners. Padding
    // comes after it, so the whole padded area takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone is painted before the padding, so it fills the 24dp badge while the glyph is
        // inset 4dp on each side, leaving it 16dp.
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(24.dp).background(tone, RoundedCornerShape(8.dp)).padding(4.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = NasaColors.text0, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // Only rows given a hide callback show the hide button.
        if (onRowSelection != null) {
            IconButton(onClick = onRowSelection) { Icon(Icons.Filled.VisibilityOff, tr("s_livetv_hide"), tint = NasaColors.text2) }
        }
    }
}

/** A channel row: number, name, the favourite toggle and the hide action; [isSelected] highlights it. */
@Composable
internal fun ChannelRow(
    ch: Channel,
    isSelected: Boolean,
    isFav: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onHide: () -> Unit,
) = ChannelRowFrame(ch, isSelected, onClick, 4.dp) {
    // Both the icon and its description swap with isFav: a filled red heart with the remove text,
    // or an outline with the add text.
    IconButton(onClick = onToggleFavorite) {
        Icon(
            if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            if (isFav) tr("s_movies_remove_favorite") else tr("s_movies_add_favorite"),
            tint = if (isFav) NasaColors.danger else NasaColors.text2,
        )
    }
    IconButton(onClick = onHide) { Icon(Icons.Filled.VisibilityOff, tr("s_livetv_hide"), tint = NasaColors.text2) }
}

/** The row both channel lists draw: number and name, highlighted when [isSelected], then [trailing]. */
@Composable
internal fun ChannelRowFrame(
    ch: Channel,
    isSelected: Boolean,
    onClick: () -> Unit,
    verticalPadding: Dp,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The background is applied after clip, so the highlight gets the rounded corners. It is
    // applied before the padding, so it covers the whole row.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) NasaColors.accent.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A number of zero or less shows as an empty cell: num 7 shows "7", num 0 shows nothing.
        // The fixed 40dp width keeps the names aligned either way.
        Text(if (ch.num > 0) ch.num.toString() else "", color = NasaColors.text2, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp))
        Text(
            ch.name,
            color = if (isSelected) NasaColors.accent else NasaColors.text0,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Trailing content goes after the weighted name, so it sits at the row's end; by default
        // it is empty.
        trailing()
    }
}
