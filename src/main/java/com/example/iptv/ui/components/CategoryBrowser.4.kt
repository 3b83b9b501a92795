package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.theme.NasaColors

@Composable
private fun CategorySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
) {
    val tvEntry = rememberTvTextEntry(
        spec = TvKeyboardSpec(
            value = { query },
            onChange = onQueryChange,
            title = placeholder,
        ),
    )
    // A 999.dp corner radius exceeds half the 40.dp height, so the ends render as full semicircles
    // (a pill shape).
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
        // The icon is decorative, so it has no content description.
        Icon(
            Icons.Filled.Search, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = NasaColors.text2,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text area all width left between the search icon and the clear
        // button.
        Box(Modifier.weight(1f)) {
            // Box stacks its children, so the placeholder sits behind the text field and shows
            // only while the query is empty.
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
            tvEntry.KeyboardHost()
        }
        // The clear button exists only for a non-empty query; clearing goes through onQueryChange,
        // so the placeholder returns.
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
