package com.cybevex.nvrblinkmobile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith

/** Drives the app from MainActivity, as a user would, against the tests' [Recorder]. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    init {
        AndroidKeyStoreStandIn.install()
        Recorder.reset()
        // DataStore instances outlive a test: start each test with nothing saved.
        runBlocking { SessionManager(context).resetAll() }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Polls the unmerged tree, so text inside merged buttons is found too. If nothing matches
     * within 10 seconds, waitUntil throws and the test fails.
     */
    fun waitFor(matcher: SemanticsMatcher) =
        app.waitUntil(10_000) { app.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    fun click(text: String) {
        waitForText(text)
        // The wait is needed because screens load asynchronously. onNodeWithText then needs
        // exactly one match in the merged tree, so a label that is shown twice fails here.
        app.onNodeWithText(text).performClick()
    }

    fun clickIcon(description: String) {
        waitFor(hasContentDescription(description))
        app.onNodeWithContentDescription(description).performClick()
    }

    fun type(label: String, text: String) {
        waitForText(label)
        // A label text alone can also match non-editable nodes. Requiring a set-text action picks
        // the input field.
        app.onNode(hasText(label).and(androidx.compose.ui.test.hasSetTextAction())).performTextInput(text)
    }

    /** Restarts the app: a new activity, so nothing but what was saved carries over. */
    fun restart() {
        app.activityRule.scenario.recreate()
    }

    fun addServer() {
        type("Host", "127.0.0.1")
        type("Port", Recorder.port)
        click("Save")
    }

    fun signIn(password: String = "secret", remember: Boolean = false) {
        type("Password", password)
        if (remember) click("Remember me")
        type("Username", "admin")
        // Limiting the match to a clickable node picks the button when other nodes also show "Sign
        // in".
        app.onNode(hasText("Sign in").and(hasClickAction())).performClick()
    }

    fun signedIn(remember: Boolean = false) {
        addServer()
        signIn(remember = remember)
        // Returns only once the grid screen shows, so callers continue from a signed-in state.
        waitForText("Cameras grid")
    }

    /**
     * A fresh SessionManager reads what was persisted, not what the running screens hold.
     */
    fun savedConnections() = runBlocking { SessionManager(context).connections() }
}
