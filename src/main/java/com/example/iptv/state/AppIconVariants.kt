package com.example.iptv.state

/** Selectable launcher-icon variants. The first member is the variant's short name, the second
 * the picker swatch's representative badge colour. */
val APP_ICON_VARIANTS: List<Pair<String, String>> = listOf(
    "lime" to "#C6FF3D", "sky" to "#38BDF8", "violet" to "#A78BFA", "pink" to "#FB7185",
    "orange" to "#FB923C", "green" to "#34D399", "grey" to "#9AA2AE", "mono" to "#23262E",
)
