/*
 * Tests the server set-up flow through the UI: the form's checks on save, the server's
 * wrong-password message, remembered logins across a restart, editing and removing entries, and
 * the sign-out that follows a 401. Each test checks screen text and, where it matters, what
 * SessionManager saved.
 */
package com.cybevex.nvrblinkmobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, adding a server, the server list, signing in and a session that ends. */
class ServerTest : AppTest() {
    @Test
    fun firstStartAddsAReachableServerOnlyThenSignsIn() {
        waitForText("Add server")
        type("Host", "127.0.0.1")
        click("Save")
        // Saving without a port shows this prompt instead of trying to connect.
        waitForText("Enter the server's host and port.")
        type("Port", "1")
        click("Save")
        // The save fails the reachability check, and nothing may be saved.
        waitForText("Can't reach the server at 127.0.0.1:1.")
        assertTrue(savedConnections().isEmpty())
        // Replacement rather than input, since the field already holds "1".
        app.onNode(hasText("Port").and(hasSetTextAction())).performTextReplacement(Recorder.port)
        click("Save")
        waitForText("Change server")
        assertEquals("127.0.0.1", savedConnections().single().host)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        addServer()
        signIn(password = "wrong")
        // The server's own message must be shown as it was sent.
        waitForText("Wrong password, 2 attempts left")
    }

    @Test
    fun rememberedLoginSignsInFromTheServerListAfterARestart() {
        signedIn(remember = true)
        restart()
        click("Remembered login: admin")
        waitForText("Cameras grid")
    }

    @Test
    fun serverListEditsAddsAndRemovesServers() {
        addServer()
        click("Change server")
        clickIcon("Edit 127.0.0.1:${Recorder.port}")
        app.onNode(hasText("Host").and(hasSetTextAction())).performTextReplacement("localhost")
        click("Save")
        clickIcon("Remove localhost:${Recorder.port}")
        // The removal reaches storage asynchronously, so the store is polled.
        app.waitUntil(5_000) { savedConnections().isEmpty() }
        clickIcon("Add server")
        waitForText("Host")
    }

    @Test
    fun unauthorizedCallSignsOutAndShowsSessionEnded() {
        signedIn(remember = true)
        // Every authenticated call now gets a 401, so opening Cameras ends the session.
        Recorder.expired = true
        clickIcon("Cameras")
        waitForText("Session ended")
        // The remembered token is cleared, while the connection itself stays saved.
        assertNull(savedConnections().single().rememberedToken)
    }
}
