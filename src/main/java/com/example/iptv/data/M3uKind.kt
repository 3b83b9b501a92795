/*
 * Tags each playlist entry as a live channel, a movie or a series episode.
 */
package com.example.iptv.data

enum class M3uKind { LIVE, MOVIE, SERIES }
