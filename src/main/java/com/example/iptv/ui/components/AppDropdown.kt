/*
 * Thin wrappers over the Material 3 dropdown that fix the app's colours. AppDropdown passes every
 * argument through and sets the bg2 container, and AppMenuItem draws its text in text0 at 13 sp.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.example.iptv.theme.NasaColors

/** A dropdown menu in the app's surface colours. */
@Composable
fun AppDropdown(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // content runs in the menu's ColumnScope, so AppMenuItem rows stack vertically.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        containerColor = NasaColors.bg2,
        content = content,
    )
}

/** One text entry of an [AppDropdown]. */
@Composable
fun AppMenuItem(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    DropdownMenuItem(
        text = { Text(text, color = NasaColors.text0, fontSize = 13.sp) },
        onClick = onClick,
        modifier = modifier,
    )
}
