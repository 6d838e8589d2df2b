package com.cybevex.nvrblinkmobile.ui.grid

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that publishes MJPEG frames into a grid tile's [MutableState].
 */
internal class GridTileFrameCollector(
    private val frame: MutableState<android.graphics.Bitmap?>,
) : FlowCollector<android.graphics.Bitmap> {
    /**
     * Each frame replaces the previous one, so only the latest is held. Compose readers of the
     * state see the new bitmap.
     */
    override suspend fun emit(value: android.graphics.Bitmap) {
        frame.value = value
    }
}
