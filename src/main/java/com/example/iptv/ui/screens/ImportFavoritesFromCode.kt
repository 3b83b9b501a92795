/*
 * Runs a favorites import on the text held in `code`, then stores the returned summary and clears
 * `busy`.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState

import com.example.iptv.state.AppState

suspend fun importFavoritesFromCode(
    state: AppState,
    code: MutableState<String>,
    summary: MutableState<AppState.FavImportSummary?>,
    busy: MutableState<Boolean>,
) {
    val result = state.importFavorites(code.value)
    summary.value = result
    busy.value = false
}
