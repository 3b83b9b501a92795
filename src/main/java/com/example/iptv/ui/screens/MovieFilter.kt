package com.example.iptv.ui.screens

/**
 * None means no filter is applied.
 */
private enum class MovieFilter { None, Favorite, Watched, Continue }
