/*
 * Video scaling choices; a new PlayerState starts with FIT.
 */
package com.example.iptv.player

enum class ResizeMode { FIT, FILL, STRETCH }
