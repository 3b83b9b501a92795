/*
 * Imports favorites from already scanned text, stores the returned summary, and then sets `busy`
 * to false.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState

import com.example.iptv.state.AppState

suspend fun importFavoritesFromScan(
    state: AppState,
    scanned: String,
    summary: MutableState<AppState.FavImportSummary?>,
    busy: MutableState<Boolean>,
) {
    val result = state.importFavorites(scanned)
    summary.value = result
    busy.value = false
}
