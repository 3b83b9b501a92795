/*
 * Lists the selectable themes, each with a human-readable display label.
 */
package com.example.iptv.theme

enum class AppTheme(val label: String) {
    MidnightLime("Midnight Lime"),
    OledBlack("OLED Black"),
    OceanBlue("Ocean Blue"),
    Graphite("Graphite Gray"),
    Daylight("Daylight")
}
