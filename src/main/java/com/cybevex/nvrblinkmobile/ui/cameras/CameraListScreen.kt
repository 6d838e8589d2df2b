/*
 * Shows the server's cameras and lets the user start or stop recording for each one. On first
 * composition it reads the token and server URL from SessionManager and fetches the list through
 * ApiClient; the screen then shows a spinner, an error, an empty note or the list, in that
 * priority. Each button press launches its own request and stores the outcome in a per-camera
 * status map that the row reads back. Logging out signs the session out before control passes to
 * onLogout.
 */
package com.cybevex.nvrblinkmobile.ui.cameras

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.CameraDto
import com.cybevex.nvrblinkmobile.data.SessionManager

import kotlinx.coroutines.launch

/** Outcome of the last recording request of one camera. */
private data class RecordingStatus(val message: String, val isError: Boolean)

/**
 * The server's cameras, each with start/stop recording buttons. Tapping a camera's name
 * opens its recordings through [onOpenCamera].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraListScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    onOpenCamera: (Int, String) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    /**
     * Every state holder is remembered per composition, so leaving the screen and coming back
     * starts from scratch and fetches the list again.
     */
    var cameras by remember { mutableStateOf<List<CameraDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    /**
     * Holds the outcome of the latest request for each camera id; a camera has no entry until its
     * first button press.
     */
    var statuses by remember { mutableStateOf<Map<Int, RecordingStatus>>(emptyMap()) }
    val scope = rememberCoroutineScope()

    /**
     * Runs once when the screen enters composition; the list is not fetched again after recording
     * starts or stops.
     */
    LaunchedEffect(Unit) {
        try {
            val token = sessionManager.currentToken()
            val url = sessionManager.currentServerUrl()
            // Missing either value is reported as signed out without calling the server.
            if (token == null || url == null) {
                errorMessage = "Not signed in."
            } else {
                cameras = apiClient.getCameras(url, token)
            }
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            // Runs on success, on failure and in the signed-out branch alike, so the spinner
            // always ends once the attempt finishes.
            isLoading = false
        }
    }

    /** Starts or stops recording on [cameraId] and records the outcome for that camera's row. */
    fun setRecording(cameraId: Int, start: Boolean) {
        // The request runs in the screen's composition scope, so it is cancelled if the screen
        // leaves; each press starts an independent request.
        scope.launch {
            // The try is an expression: every branch, the catch included, yields a
            // RecordingStatus, so one assignment below covers all outcomes.
            val status = try {
                val token = sessionManager.currentToken()
                val url = sessionManager.currentServerUrl()
                if (token == null || url == null) {
                    RecordingStatus("Not signed in.", isError = true)
                } else if (start) {
                    apiClient.startRecording(url, token, cameraId)
                    RecordingStatus("Recording started", isError = false)
                } else {
                    apiClient.stopRecording(url, token, cameraId)
                    RecordingStatus("Recording stopped", isError = false)
                }
            } catch (e: Exception) {
                // An exception without a message still produces readable error text.
                RecordingStatus(e.message ?: "Request failed.", isError = true)
            }
            // A new map replaces the old one so Compose sees the change; two quick presses on one
            // camera leave whichever reply arrives last.
            statuses = statuses + (cameraId to status)
        }
    }

    /**
     * Log out calls sessionManager.signOut first and onLogout after, so navigation happens only
     * once the sign-out call has returned.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cameras") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = {
                        sessionManager.signOut()
                        onLogout()
                    }) { Icon(Icons.AutoMirrored.Filled.Logout, "Log out") }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The first matching case wins: while loading nothing else shows, and an error hides
            // the empty note.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                errorMessage != null -> Text(
                    errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                cameras.isEmpty() -> Text("No cameras.", modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by camera id, so a row's place in the lazy list follows its
                    // camera if the list changes.
                    items(cameras, key = { it.id }) { camera ->
                        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Only the name opens the camera; the buttons below handle their
                                // own taps.
                                Text(
                                    camera.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onOpenCamera(camera.id, camera.name) },
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Both buttons stay enabled while a request runs, so one row
                                    // can have several requests in flight.
                                    Button(onClick = { setRecording(camera.id, start = true) }) { Text("Start recording") }
                                    OutlinedButton(onClick = { setRecording(camera.id, start = false) }) { Text("Stop recording") }
                                }
                                // The colour follows isError: the error colour for failures and
                                // for the not-signed-in case, onSurface for success.
                                statuses[camera.id]?.let { status ->
                                    Text(
                                        status.message,
                                        color = if (status.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
