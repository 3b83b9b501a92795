/*
 * Feeds each resize mode the collected flow emits into the state's rememberResizeMode, one call
 * per emission.
 */
package com.example.iptv

import com.example.iptv.player.ResizeMode
import com.example.iptv.state.AppState

import kotlinx.coroutines.flow.FlowCollector

internal class ResizeModeCollector(private val state: AppState) : FlowCollector<ResizeMode> {
    override suspend fun emit(value: ResizeMode) {
        state.rememberResizeMode(value)
    }
}
