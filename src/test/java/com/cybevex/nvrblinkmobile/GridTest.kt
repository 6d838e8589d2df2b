package com.cybevex.nvrblinkmobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** The camera grid: layouts, the camera picker, live tiles, and logging out. */
class GridTest : AppTest() {
    private fun pickCamera(name: String) {
        waitForText("Tap to add camera")
        app.onAllNodesWithText("Tap to add camera").onFirst().performClick()
        waitForText("Choose camera")
        click(name)
    }

    @Test
    fun pickedCameraShowsItsFramesAndTheGridIsKeptAfterARestart() {
        signedIn(remember = true)
        click("9")
        pickCamera("Back Yard")
        waitFor(hasContentDescription("Back Yard"))
        assertEquals(8, app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size)

        restart()
        click("Remembered login: admin")
        waitFor(hasContentDescription("Back Yard"))
        assertEquals(8, app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size)
    }

    @Test
    fun failingStreamShowsDisconnected() {
        Recorder.streamFails = true
        signedIn()
        pickCamera("Front Door")
        waitForText("Disconnected")
    }

    @Test
    fun logOutFromTheGridAndFromTheCamerasList() {
        signedIn()
        clickIcon("Log out")
        click("Sign-in required")
        signIn()
        clickIcon("Cameras")
        waitForText("Start recording")
        clickIcon("Log out")
        waitFor(hasText("Servers"))
    }
}
