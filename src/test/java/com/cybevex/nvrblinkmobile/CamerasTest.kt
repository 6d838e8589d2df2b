/*
 * Tests the cameras list and recordings against the Recorder, checking both what the UI shows and
 * which requests reached the server. The player is inspected through Robolectric. videoView walks
 * the window's view tree to find the VideoView, and playing reads the VideoView's private URI and
 * header fields by reflection. Calling the shadow's completion listener moves playback from one
 * selected clip to the next without real media.
 */
package com.cybevex.nvrblinkmobile

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import java.net.URLDecoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The cameras list, recording, and the recordings of a day with their player. */
class CamerasTest : AppTest() {
    /**
     * Depth-first search that returns the first VideoView found, or null when none is attached.
     * The playback test uses null to detect that the player has closed.
     */
    private fun videoView(view: View = app.activity.window.decorView): VideoView? =
        view as? VideoView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { videoView(it) }

    /** The URL the player was given; the header map must carry the bearer token. */
    private fun playing(): String {
        // mHeaders and mUri are private fields of the platform VideoView, so reflection is the
        // only way to read what the screen passed in.
        val headers = ReflectionHelpers.getField<Map<String, String>>(videoView()!!, "mHeaders")
        assertTrue(headers["Authorization"]!!.startsWith("Bearer "))
        return ReflectionHelpers.getField<Uri>(videoView()!!, "mUri").toString()
    }

    @Test
    fun startAndStopRecordingReachTheCameraAndShowTheResult() {
        signedIn()
        clickIcon("Cameras")
        waitForText("Start recording")
        // Index 1 picks the second camera in the list the Recorder serves, Back Yard with id 2,
        // which is the camera the request assertion below expects.
        app.onAllNodesWithText("Start recording")[1].performClick()
        waitForText("Recording started")
        app.onAllNodesWithText("Stop recording")[1].performClick()
        waitForText("Recording stopped")
        assertTrue(Recorder.requests.containsAll(listOf("POST /api/cameras/2/recording/start", "POST /api/cameras/2/recording/stop")))
    }

    @Test
    fun recordingsListTheDaysClipsAndPlaySelectedOnesInTurn() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now()
        // Builds one clip's JSON for the given hour of today in the system zone. For example,
        // clip(7, 9, true) starts at 09:00 local time with its offset, and the screen lists it as
        // "09:00:00".
        fun clip(id: Int, hour: Int, local: Boolean) = """{"id":$id,"startTime":"${today.atTime(hour, 0).atZone(zone).toOffsetDateTime()}",
            "triggerType":"motion","fileSizeBytes":2048,"isAvailableLocally":$local}"""
        // Clip 9 is not stored locally, so its row shows "Not available". Seeing that text means
        // the day's list has loaded.
        Recorder.clips = "[${clip(7, 9, true)},${clip(8, 10, true)},${clip(9, 11, false)}]"
        signedIn()
        clickIcon("Cameras")
        click("Front Door")
        waitForText("Not available")
        val query = Recorder.requests.single { it.startsWith("GET /api/cameras/1/clips") }.substringAfter('?')
        // The query carries the start then the end of the day. Each value is URL-decoded and
        // parsed as an offset date-time before the two are compared as instants.
        val (start, end) = query.split('&').map { OffsetDateTime.parse(URLDecoder.decode(it.substringAfter('='), "UTF-8")) }
        assertEquals(today.atStartOfDay(zone).toOffsetDateTime().toInstant(), start.toInstant())
        // Only a lower bound is checked, so the end may be the last second of the day or any later
        // time.
        assertTrue(end.toInstant() >= today.plusDays(1).atStartOfDay(zone).minusSeconds(1).toInstant())

        clickIcon("Select recordings")
        click("09:00:00")
        click("10:00:00")
        clickIcon("Play selected")
        val stream = "https://127.0.0.1:${Recorder.port}/api/clips/%d/stream"
        // Clips 7 and 8 were selected in that order and must play in that order. The wait
        // tolerates the player appearing asynchronously.
        app.waitUntil(5_000) { videoView()?.let { playing() == stream.format(7) } == true }
        shadowOf(videoView()!!).onCompletionListener.onCompletion(null)
        app.waitUntil(5_000) { playing() == stream.format(8) }
        shadowOf(videoView()!!).onCompletionListener.onCompletion(null)
        // After the last selected clip completes, the player view must be removed.
        app.waitUntil(5_000) { videoView() == null }
    }

    @Test
    fun dayWithoutClipsSaysSo() {
        signedIn()
        clickIcon("Cameras")
        // Recorder.reset sets the clips body to an empty array, so this camera's day has no
        // recordings.
        click("Back Yard")
        waitForText("No recordings for this day.")
    }
}
