package com.example.iptv.ui.components

/**
 * Visual treatment for an on-screen keyboard key: a letter, an action key, or
 * the emphasised primary key.
 */
private enum class KeyTone { Letter, Action, Primary }
