package com.example.iptv.ui.components

/**
 * Visual treatment for an on-screen keyboard key: a letter, an action key, or
 * the emphasised primary key.
 */
internal enum class KeyTone { Letter, Action, Primary }
