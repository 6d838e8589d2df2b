/*
 * Shows live camera tiles in a square grid whose size and per-tile camera ids are restored for the
 * active connection on first composition, before the camera list is fetched with the current
 * token. Tapping a tile stores its index in pickerTile, which opens a dialog; picking a camera,
 * like picking a layout chip, goes through updateGrid, which changes the on-screen state first and
 * then saves it in the background. Each filled tile runs its own stream collection keyed by camera
 * id, so reassigning a tile restarts only that tile's stream.
 */
package com.cybevex.nvrblinkmobile.ui.grid

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.CameraDto
import com.cybevex.nvrblinkmobile.data.GridPreferencesStore
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SessionManager

import kotlinx.coroutines.launch

/** Tile counts the user can pick, each drawn as a square [GridShape]. */
private val Layouts = listOf(1, 4, 9, 16)

/**
 * Maps a tile count to rows and columns: 9 gives 3 by 3, and 4 or any count not listed falls
 * through to 2 by 2.
 */
private fun shapeOf(layout: Int): GridShape = when (layout) {
    1 -> GridShape(1, 1)
    9 -> GridShape(3, 3)
    16 -> GridShape(4, 4)
    else -> GridShape(2, 2)
}

/**
 * Home screen after sign-in: a grid of live camera tiles. The layout and each tile's camera id
 * are stored per connection in [GridPreferencesStore], so every server keeps its own grid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GridViewScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    streamReader: MjpegStreamReader,
    gridPreferences: GridPreferencesStore,
    onOpenCamerasList: () -> Unit,
    onOpenTwoFactor: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var cameras by remember { mutableStateOf<List<CameraDto>>(emptyList()) }
    var connectionId by remember { mutableStateOf<String?>(null) }
    // Until the stored grid loads, the screen starts at four empty tiles, matching the fallback in
    // shapeOf.
    var layout by remember { mutableStateOf(4) }
    var assignments by remember { mutableStateOf<List<Int?>>(List(4) { null }) }
    // Index of the tile whose camera picker is open, or null when it is closed.
    var pickerTile by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    /** Applies the new grid at once and saves it under the active connection, if any. */
    fun updateGrid(newLayout: Int, newAssignments: List<Int?>) {
        // State changes before the save starts, so the grid redraws at once even if saving later
        // fails; without an active connection the change lasts only until the screen leaves
        // composition.
        layout = newLayout
        assignments = newAssignments
        val id = connectionId ?: return
        scope.launch {
            try {
                // A failed save leaves the new grid on screen and only shows the error.
                gridPreferences.save(id, newLayout, newAssignments)
            } catch (e: Exception) {
                errorMessage = "Could not save grid: ${e.message}"
            }
        }
    }

    // Runs once per entry into the screen. The stored grid is loaded before the token check, so a
    // signed-out session still restores the layout but then stops with an error.
    LaunchedEffect(Unit) {
        try {
            val id = sessionManager.activeConnection()?.id
            connectionId = id
            if (id != null) {
                val stored = gridPreferences.currentLayout(id)
                // A stored value outside 1, 4, 9 and 16, such as 6, falls back to 4 before the
                // assignments for that count are read.
                layout = if (stored in Layouts) stored else 4
                assignments = gridPreferences.currentAssignments(id, layout)
            }
            val token = sessionManager.currentToken()
            val url = sessionManager.currentServerUrl()
            if (token == null || url == null) {
                errorMessage = "Not signed in."
                // Returning here still passes through finally, so the spinner clears.
                return@LaunchedEffect
            }
            cameras = apiClient.getCameras(url, token)
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cameras grid") },
                actions = {
                    IconButton(onClick = onOpenCamerasList) { Icon(Icons.Filled.Videocam, "Cameras") }
                    IconButton(onClick = onOpenTwoFactor) { Icon(Icons.Filled.Lock, "Two-factor") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, "Settings") }
                    IconButton(onClick = {
                        sessionManager.signOut()
                        onLogout()
                    }) { Icon(Icons.AutoMirrored.Filled.Logout, "Log out") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Layout")
                // For example, moving from 9 to 4 tiles keeps tiles 0 to 3 and drops 4 to 8;
                // moving back to 9 adds five empty tiles.
                Layouts.forEach { count ->
                    FilterChip(
                        selected = layout == count,
                        // Keeps the first assignments, cut or padded with empty tiles.
                        onClick = { updateGrid(count, List(count) { assignments.getOrNull(it) }) },
                        label = { Text(count.toString()) },
                    )
                }
            }
            errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
            }
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                val shape = shapeOf(layout)
                Column(Modifier.fillMaxSize().padding(2.dp)) {
                    // Tiles are numbered row by row: in a 3 by 3 grid, row 1, column 2 is index 1
                    // × 3 + 2 = 5, the same index the picker writes to.
                    repeat(shape.rows) { row ->
                        Row(Modifier.weight(1f).fillMaxWidth()) {
                            repeat(shape.columns) { column ->
                                val index = row * shape.columns + column
                                // An id that is not in the camera list counts as an empty tile.
                                val cameraId = assignments.getOrNull(index)
                                // Each tile gets equal weight in its row, and each row equal
                                // weight in the column, so the tiles split the space evenly.
                                GridTile(
                                    camera = cameras.firstOrNull { it.id == cameraId },
                                    sessionManager = sessionManager,
                                    apiClient = apiClient,
                                    streamReader = streamReader,
                                    onClick = { pickerTile = index },
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while pickerTile is non-null; tile is the index captured when the dialog is
    // composed, and choices is the camera list at that moment.
    pickerTile?.let { tile ->
        val choices = cameras
        // There is no confirm action: tapping a camera both closes the dialog and applies the
        // choice, while Cancel or dismissing only clears pickerTile.
        AlertDialog(
            onDismissRequest = { pickerTile = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickerTile = null }) { Text("Cancel") } },
            title = { Text("Choose camera") },
            text = {
                LazyColumn {
                    // Items are addressed by their position in choices, and
                    // CameraPickerNoContentType gives every row the same null content type.
                    items(
                        count = choices.size,
                        key = CameraPickerKeyLookup(choices) { it.id },
                        contentType = CameraPickerContentTypeLookup(choices, CameraPickerNoContentType),
                    ) { index ->
                        CameraPickerItem(this, index, choices[index]) { picked ->
                            pickerTile = null
                            // Only the entry at the picked tile is replaced; every other tile
                            // keeps its camera, and the layout stays as it is.
                            updateGrid(layout, assignments.mapIndexed { i, id -> if (i == tile) picked.id else id })
                        }
                    }
                }
            },
        )
    }
}

/** One grid cell: the camera's latest frame with its name, or a prompt when empty. */
@Composable
private fun GridTile(
    camera: CameraDto?,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    streamReader: MjpegStreamReader,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole cell is the tap target, whether it shows a stream or the empty prompt.
    Box(
        modifier = modifier
            .padding(2.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (camera == null) {
            Text("Tap to add camera", style = MaterialTheme.typography.bodySmall)
        } else {
            // Both holders are keyed on the camera id, so a reassigned tile starts blank, with no
            // stale frame or error from the previous camera.
            val frame = remember(camera.id) { mutableStateOf<Bitmap?>(null) }
            val streamError = remember(camera.id) { mutableStateOf<String?>(null) }
            // A new camera in this tile cancels the old stream and starts its own.
            LaunchedEffect(camera.id) {
                // This tile only reads frame and streamError; they are created here and handed
                // only to streamCameraFrames, so any frame or error shown comes from that call.
                streamCameraFrames(sessionManager, apiClient, streamReader, camera, frame, streamError)
            }
            val bitmap = frame.value
            val error = streamError.value
            // An error wins over a frame, and the spinner shows until the first frame arrives.
            when {
                error != null -> Text(error, color = MaterialTheme.colorScheme.error)
                bitmap != null -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = camera.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> CircularProgressIndicator(Modifier.size(24.dp))
            }
            // Drawn after the image, the name sits on top of it in the bottom-left corner, over a
            // surface strip at 60 percent opacity.
            Text(
                camera.name,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
    }
}
