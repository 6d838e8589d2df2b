/*
 * Shows one camera's live MJPEG feed under a top bar that carries the camera name and a back
 * button. A coroutine tied to cameraId reads the session's token and server URL, builds the stream
 * URL and collects decoded bitmaps into the frame state, which triggers recomposition. A failure
 * in the stream is stored as text instead. The body chooses between the latest frame, that text
 * and a spinner.
 */
package com.cybevex.nvrblinkmobile.ui.live

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SessionManager
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveViewScreen(
    cameraId: Int,
    cameraName: String,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    mjpegReader: MjpegStreamReader,
    onBack: () -> Unit,
) {
    // Keyed on cameraId, so a new camera starts with no frame and no error.
    var frame by remember(cameraId) { mutableStateOf<Bitmap?>(null) }
    var streamError by remember(cameraId) { mutableStateOf<String?>(null) }

    // Changing cameraId cancels the running collection and starts a new one. Leaving the
    // composition also cancels it.
    LaunchedEffect(cameraId) {
        // With no token or server URL the effect ends quietly, so frame and streamError stay null
        // and the spinner stays up.
        val token = sessionManager.currentToken() ?: return@LaunchedEffect
        val serverUrl = sessionManager.currentServerUrl() ?: return@LaunchedEffect
        val url = apiClient.mjpegStreamUrl(serverUrl, cameraId)
        try {
            // Each emitted bitmap replaces the previous one. If the flow completes normally, no
            // error is set and the last frame stays shown.
            mjpegReader.stream(url, token).collect { bitmap ->
                frame = bitmap
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the catch below would
            // absorb cancellation and set a disconnect message when the screen leaves or the
            // camera changes.
            throw e
        } catch (e: Exception) {
            // A null message yields the text "Stream disconnected: null".
            streamError = "Stream disconnected: ${e.message}"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(cameraName) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // weight(1f) gives the video area all the Column height left below the padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local because a delegated var cannot be smart-cast to non-null.
                val currentFrame = frame
                when {
                    currentFrame != null && streamError == null -> {
                        Image(
                            bitmap = currentFrame.asImageBitmap(),
                            contentDescription = "Live feed",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // A stream that drops after showing a frame shows this error instead of the
                    // last frame.
                    streamError != null -> {
                        Text(
                            text = streamError ?: "",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    else -> {
                        // Shown before the first frame arrives.
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
}
