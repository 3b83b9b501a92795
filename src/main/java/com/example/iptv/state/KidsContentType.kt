/*
 * Enum of the three kinds of kids content: live, movies and series.
 */
package com.example.iptv.state

enum class KidsContentType {
    LIVE,
    MOVIES,
    SERIES,
}
