/*
 * Tests the camera grid: choosing a layout, filling a tile from the camera picker, how a live view
 * reports a stream that fails or breaks, and logging out from two screens. Most tests go through
 * the app from sign-in. The stream-break test instead signs in through SessionManager and
 * ApiClient and sets LiveViewScreen as the activity's content directly.
 */
package com.cybevex.nvrblinkmobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.ui.live.LiveViewScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The camera grid: layouts, the camera picker, live tiles, and logging out. */
class GridTest : AppTest() {
    private fun pickCamera(name: String) {
        waitForText("Tap to add camera")
        // Opens the picker from the first empty tile, since every empty tile shows the same text.
        app.onAllNodesWithText("Tap to add camera").onFirst().performClick()
        waitForText("Choose camera")
        click(name)
    }

    @Test
    fun pickedCameraShowsItsFramesAndTheGridIsKeptAfterARestart() {
        signedIn(remember = true)
        // Layout "9" gives nine tiles. Filling one leaves 8 empty, which is the count checked
        // below.
        click("9")
        pickCamera("Back Yard")
        waitFor(hasContentDescription("Back Yard"))
        assertEquals(8, app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size)

        // The layout and the picked camera must survive the restart, and the grid is reached again
        // through the remembered login.
        restart()
        click("Remembered login: admin")
        waitFor(hasContentDescription("Back Yard"))
        assertEquals(8, app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size)
    }

    @Test
    fun failingStreamShowsDisconnected() {
        // The stream endpoint now answers 500, so the tile shows "Disconnected" instead of frames.
        Recorder.streamFails = true
        signedIn()
        pickCamera("Front Door")
        waitForText("Disconnected")
    }

    @Test
    fun liveViewShowsTheErrorWhenTheStreamBreaksAfterAFrame() {
        // The Recorder drops the last 20 bytes of the body. The first frame still arrives whole,
        // but the closing boundary and the end of the second frame are lost.
        Recorder.streamBreaks = true
        val sessions = SessionManager(context)
        val api = ApiClient(context)
        runBlocking {
            val saved = sessions.upsertConnection("https://127.0.0.1:${Recorder.port}", "127.0.0.1", Recorder.port)
            sessions.signIn(saved.id, api.login(saved.serverUrl, "admin", "secret").token, "admin", remember = false)
        }
        app.runOnUiThread {
            // setContent must run on the main thread. Replacing the content shows the live view
            // without navigating to it.
            app.activity.setContent { LiveViewScreen(1, "Front Door", sessions, api, MjpegStreamReader(api.http)) {} }
        }
        waitForText("Stream disconnected", substring = true)
    }

    @Test
    fun logOutFromTheGridAndFromTheCamerasList() {
        signedIn()
        clickIcon("Log out")
        // After logging out, the server entry reads "Sign-in required", and tapping it leads to
        // sign-in again.
        click("Sign-in required")
        signIn()
        clickIcon("Cameras")
        waitForText("Start recording")
        clickIcon("Log out")
        // Logging out from the cameras list must also return to the server list.
        waitFor(hasText("Servers"))
    }
}
