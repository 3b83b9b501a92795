/*
 * The two keyboard layers; TvKeyboardModel.other swaps between exactly these two.
 */
package com.example.iptv.ui.components

internal enum class TvKeyboardLayer { Arabic, English }
