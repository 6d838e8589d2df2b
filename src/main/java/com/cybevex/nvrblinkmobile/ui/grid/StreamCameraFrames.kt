package com.cybevex.nvrblinkmobile.ui.grid

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.CameraDto
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SessionManager
import kotlinx.coroutines.CancellationException

/**
 * Streams MJPEG frames for one camera into [frame]. On error, [streamError] is set.
 * Returns without streaming when there is no session token or server URL.
 */
internal suspend fun streamCameraFrames(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    mjpegReader: MjpegStreamReader,
    camera: CameraDto,
    frame: MutableState<Bitmap?>,
    streamError: MutableState<String?>,
) {
    // Clears the old frame and error first, so a missing token or URL leaves a blank tile rather
    // than stale content.
    frame.value = null
    streamError.value = null
    val token = sessionManager.currentToken() ?: return
    val url = sessionManager.currentServerUrl() ?: return
    val streamUrl = apiClient.mjpegStreamUrl(url, camera.id)
    try {
        // Suspends until the stream ends or throws.
        mjpegReader.stream(streamUrl, token).collect(GridTileFrameCollector(frame))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        streamError.value = "Disconnected"
    }
}
