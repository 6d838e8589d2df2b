/*
 * Lists one camera's clips for a single local day and plays them full-screen over the list.
 * Changing the day restarts the loading effect. That effect reads the token and server URL from
 * sessionManager, clears any selection and asks apiClient for clips between the day's first and
 * last second. The list items and the player share the state objects selectionMode, selectedIds,
 * playQueue and queueIndex. Playback starts by writing clip ids into playQueue, and the player is
 * composed over the Scaffold while queueIndex points into that queue and a URL and token have been
 * loaded. The player advances queueIndex when each clip ends and empties the queue after the last
 * one or on close.
 */
package com.cybevex.nvrblinkmobile.ui.playback

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.ClipDto
import com.cybevex.nvrblinkmobile.data.SessionManager

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One camera's recordings for a chosen day (today at first). Clips can be played one at a time,
 * or selected and played in list order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaybackScreen(
    cameraId: Int,
    cameraName: String,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    onBack: () -> Unit,
) {
    // Starts at the device's current date; only DayChooser changes it afterwards, and each change
    // reruns the loading effect keyed on it.
    var day by remember { mutableStateOf(LocalDate.now()) }
    var clips by remember { mutableStateOf<List<ClipDto>>(emptyList()) }
    // Starts true so the spinner, not the "no recordings" text, shows before the first load
    // finishes.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Set by the loading effect; the player needs both.
    var serverUrl by remember { mutableStateOf<String?>(null) }
    var token by remember { mutableStateOf<String?>(null) }
    // These four are passed on as State objects rather than delegated values, so the list items
    // and ClipPlayer change the same instances this screen reads.
    val selectionMode = remember { mutableStateOf(false) }
    // Holds clip ids as strings, matching the clip.id.toString() used wherever ids are compared or
    // queued.
    val selectedIds = remember { mutableStateListOf<String>() }
    // Clip ids (as strings) to play in order; the player shows while this is non-empty.
    val playQueue = remember { mutableStateOf<List<String>>(emptyList()) }
    // Meaningful only together with playQueue; every place that replaces the queue also resets
    // this to 0.
    val queueIndex = remember { mutableStateOf(0) }

    // Keyed on day, so picking a new day cancels an unfinished load and starts over; the first run
    // happens when the screen enters composition.
    LaunchedEffect(day) {
        isLoading = true
        errorMessage = null
        // Clearing the clips and the selection first means ids from the previous day are neither
        // shown nor kept selected while the new list loads.
        clips = emptyList()
        selectedIds.clear()
        try {
            val currentToken = sessionManager.currentToken()
            val url = sessionManager.currentServerUrl()
            // A missing token or URL ends the load with an error, and serverUrl and token keep
            // whatever an earlier load set.
            if (currentToken == null || url == null) {
                errorMessage = "Not signed in."
            } else {
                // Stored for ClipPlayer, which builds each stream URL from them after loading has
                // finished.
                serverUrl = url
                token = currentToken
                // The local day, from its first to its last second.
                val zone = ZoneId.systemDefault()
                val start = day.atStartOfDay(zone)
                // For example, in a zone at UTC+2, start is 00:00:00+02:00 and end is
                // 23:59:59+02:00. On a day with a daylight-saving change, start and end carry
                // different offsets, and isoWithOffset keeps each one.
                val end = day.plusDays(1).atStartOfDay(zone).minusSeconds(1)
                clips = apiClient.getClips(url, currentToken, cameraId, isoWithOffset(start), isoWithOffset(end))
            }
        } catch (e: Exception) {
            // Any failure, from the session lookup or the request, becomes centred error text. A
            // null message leaves errorMessage null, so the when below falls through to the
            // empty-list text instead.
            errorMessage = e.message
        } finally {
            // Cleared in finally so the spinner goes away on success and on failure alike.
            isLoading = false
        }
    }

    // The outer Box lets ClipPlayer, composed after the Scaffold, draw on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(cameraName) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    },
                    actions = {
                        if (selectionMode.value && selectedIds.isNotEmpty()) {
                            // The queue is built by walking clips in list order and keeping the
                            // selected ids, so the tick order doesn't matter. For example, ticking
                            // clip 3 and then clip 1 in a list of 1, 2, 3 queues 1 then 3. The
                            // same click leaves selection mode and clears the ticks.
                            IconButton(
                                onClick = {
                                    playQueue.value = clips.map { it.id.toString() }.filter { it in selectedIds }
                                    queueIndex.value = 0
                                    selectionMode.value = false
                                    selectedIds.clear()
                                },
                                content = playSelectedIcon,
                            )
                        }
                        DayChooser(day = day, onDayChosen = { day = it })
                        IconButton(
                            onClick = {
                                // Leaving selection mode drops the selection.
                                if (selectionMode.value) selectedIds.clear()
                                selectionMode.value = !selectionMode.value
                            },
                            content = selectRecordingsIcon,
                        )
                    },
                )
            },
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Shows the chosen day in ISO form, year-month-day.
                Text(
                    day.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                Box(modifier = Modifier.fillMaxSize()) {
                    // The branch order sets priority: loading beats an error, and an error beats
                    // the empty message, so a failed load with a message never reads as "no
                    // recordings".
                    when {
                        isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        errorMessage != null -> Text(
                            errorMessage.orEmpty(),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        )
                        clips.isEmpty() -> Text(
                            "No recordings for this day.",
                            modifier = Modifier.align(Alignment.Center),
                        )
                        else -> {
                            // Rebuilt only when the clips list changes; the State objects passed
                            // in stay the same instances, so selection and queue changes reach the
                            // items without a rebuild.
                            val content = remember(clips) {
                                PlaybackItemContent(clips, selectionMode, selectedIds, playQueue, queueIndex)
                            }
                            LazyColumn(modifier = Modifier.fillMaxSize()) {
                                // One lazy item per clip, addressed by its index into clips.
                                items(
                                    count = clips.size,
                                    contentType = PlaybackItemContentType({ "clip" }, clips),
                                ) { index -> content(this, index) }
                            }
                        }
                    }
                }
            }
        }

        // getOrNull means an empty queue, or an index past its end, produces no player.
        val clipId = playQueue.value.getOrNull(queueIndex.value)
        val url = serverUrl
        val currentToken = token
        // A non-empty queue shows nothing until a successful load has stored both the URL and the
        // token.
        if (clipId != null && url != null && currentToken != null) {
            // clipId.toInt() reverses the toString used when queuing. A different clip id gives a
            // different streamUrl, and that is what makes the VideoView switch clips.
            ClipPlayer(
                streamUrl = apiClient.clipStreamUrl(url, clipId.toInt()),
                token = currentToken,
                playQueue = playQueue,
                queueIndex = queueIndex,
            )
        }
    }
}

/** Calendar icon button opening a date picker; [onDayChosen] gets the picked day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayChooser(day: LocalDate, onDayChosen: (LocalDate) -> Unit) {
    // Only the dialog's visibility lives here; the chosen day belongs to the caller.
    var isOpen by remember { mutableStateOf(false) }
    IconButton(onClick = { isOpen = true }, content = chooseDateIcon)
    if (isOpen) {
        // The picker works in UTC midnights, so the day is converted through UTC both ways.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { isOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let {
                            // Reading the millis back at UTC gives the calendar day the picker
                            // showed, whatever the device zone. Reading them in a zone west of UTC
                            // would land on the previous day. If nothing is selected, the dialog
                            // closes without changing the day.
                            onDayChosen(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                        }
                        isOpen = false
                    },
                    content = okButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { isOpen = false }, content = cancelButtonText) },
        ) {
            DatePicker(state = state)
        }
    }
}

/**
 * Full-screen player for the current queue entry; moves to the next entry when a clip ends and
 * closes after the last one.
 */
@Composable
private fun ClipPlayer(
    streamUrl: String,
    token: String,
    playQueue: MutableState<List<String>>,
    queueIndex: MutableState<Int>,
) {
    // Emptying the queue removes this player from the composition, because the caller composes it
    // only while queueIndex points into the queue.
    fun close() {
        playQueue.value = emptyList()
        queueIndex.value = 0
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    // For example, with a queue of three ids at index 1, completion moves to index
                    // 2. At index 2 the check 3 < 3 fails, so the queue is emptied and the player
                    // closes.
                    setOnCompletionListener {
                        if (queueIndex.value + 1 < playQueue.value.size) queueIndex.value += 1 else close()
                    }
                }
            },
            // The view's tag holds the URL it plays, so recompositions don't restart the clip.
            update = { view ->
                if (view.tag != streamUrl) {
                    // The tag is set before playback starts, so a later update for the same URL
                    // does nothing.
                    view.tag = streamUrl
                    // The bearer token travels as a request header passed to setVideoURI rather
                    // than in the URL.
                    view.setVideoURI(Uri.parse(streamUrl), mapOf("Authorization" to "Bearer $token"))
                    view.start()
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = Modifier.fillMaxSize(),
        )
        // Placed after the AndroidView so it is drawn above the video in the Box.
        IconButton(
            onClick = { close() },
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            content = closePlayerIcon,
        )
    }
}

/** One clip's card body: start time, trigger, size, where it is stored, and a checkbox or play button. */
@Composable
fun PlaybackItemBody(
    clip: ClipDto,
    isAvailable: Boolean,
    selectedIds: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>,
    playQueue: MutableState<List<String>>,
    queueIndex: MutableState<Int>,
) {
    // The location label comes only from the two storage flags; both false gives "Not available".
    val location = when {
        clip.isAvailableLocally && clip.isInCloud -> "Local · Cloud"
        clip.isAvailableLocally -> "Local"
        clip.isInCloud -> "Cloud"
        else -> "Not available"
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // formatClipTime falls back to the raw string when the time can't be parsed.
            Text(formatClipTime(clip.startTime), style = MaterialTheme.typography.titleMedium)
            // formatSize example: 1,572,864 bytes gives "1.5 MB".
            Text("${clip.triggerType} · ${formatSize(clip.fileSizeBytes)}", style = MaterialTheme.typography.bodySmall)
            // The colour follows the isAvailable parameter, not the storage flags used for the
            // label.
            Text(
                location,
                style = MaterialTheme.typography.bodySmall,
                color = if (isAvailable) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            )
        }
        // In selection mode a checkbox replaces the play button, and it is disabled for an
        // unavailable clip. Outside selection mode, an unavailable clip gets no button at all.
        if (selectionMode.value) {
            // Remembered per clip, so the same toggle object is reused across recompositions. Each
            // call removes the id if it is present and adds it otherwise.
            val toggle = remember(clip) { PlaybackItemClickAction(clip = clip, selectedIds = selectedIds) }
            Checkbox(
                checked = clip.id.toString() in selectedIds,
                onCheckedChange = { toggle() },
                enabled = isAvailable,
            )
        } else if (isAvailable) {
            // Playing one clip replaces any existing queue with a one-entry queue at index 0.
            IconButton(
                onClick = {
                    playQueue.value = listOf(clip.id.toString())
                    queueIndex.value = 0
                },
                content = playIcon,
            )
        }
    }
}

/**
 * Formats with the zone's offset at that instant; an end time of 23:59:59 in a UTC+2 zone yields
 * text ending in T23:59:59+02:00.
 */
private fun isoWithOffset(zoned: ZonedDateTime): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zoned.toOffsetDateTime())

/** The clip's start as local HH:mm:ss; an unparsable time is shown as sent. */
private fun formatClipTime(startTime: String): String = try {
    // Converts the server's offset time to the device zone, so a time ending in T10:00:00Z shows
    // as 12:00:00 on a device at UTC+2.
    OffsetDateTime.parse(startTime)
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
} catch (e: Exception) {
    // Any parse failure, such as a string without an offset, returns the text unchanged.
    startTime
}

/**
 * The thresholds use binary units: 1023 bytes shows as "1023 B", 1024 as "1.0 KB" and 1,048,576 as
 * "1.0 MB". Locale.US keeps the decimal separator a dot.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
    bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}
