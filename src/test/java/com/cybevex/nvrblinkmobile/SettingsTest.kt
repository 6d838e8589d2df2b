package com.cybevex.nvrblinkmobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import com.cybevex.nvrblinkmobile.data.TotpGenerator
import java.security.Security
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two-factor set-up, the settings screen and About. */
class SettingsTest : AppTest() {
    /**
     * Formats the current code as two groups of three digits joined by two spaces, for example
     * "123456" as "123  456", to match the on-screen text.
     */
    private fun shownCode() = TotpGenerator.computeCode(Recorder.SECRET).chunked(3).joinToString("  ")

    @Test
    fun twoFactorEnableShowsTheRotatingCodeAndDisableReturnsToEnable() {
        signedIn()
        clickIcon("Two-factor")
        click("Enable 2FA")
        // The code changes with each window, so it is recomputed on every poll.
        app.waitUntil(10_000) { app.onAllNodesWithText(shownCode()).fetchSemanticsNodes().isNotEmpty() }
        clickIcon("Back")
        clickIcon("Two-factor")
        click("Disable 2FA")
        waitForText("Enable 2FA")
    }

    @Test
    fun twoFactorSecretThatCantBeKeptOnTheDeviceShowsAnError() {
        signedIn()
        clickIcon("Two-factor")
        // With the provider gone, keeping the secret on the device fails, and the screen reports
        // an error.
        Security.removeProvider("AndroidKeyStore")
        click("Enable 2FA")
        waitForText("Could not enable 2FA", substring = true)
    }

    @Test
    fun resetAppAfterConfirmingLeadsToTheAddServerFormWithNothingSaved() {
        signedIn(remember = true)
        clickIcon("Settings")
        click("Reset App")
        // Text matching is exact by default, so "Reset" picks the dialog's confirm button, not
        // "Reset App".
        click("Reset")
        waitForText("Add server")
        // The form still appears after a restart, which shows the wipe was persisted.
        restart()
        waitForText("Host")
        assertTrue(savedConnections().isEmpty())
    }

    @Test
    fun switchingToARememberedServerOpensItsGrid() {
        signedIn(remember = true)
        // The first server gets a one-tile layout, while the second server opens with four empty
        // tiles, so counting empty tiles shows which server's grid is on screen.
        click("1")
        clickIcon("Settings")
        click("Add server")
        type("Host", "localhost")
        type("Port", Recorder.port)
        click("Save")
        clickIcon("Back")
        clickIcon("Log out")
        click("localhost:${Recorder.port}")
        signIn(remember = true)
        waitForText("Cameras grid")
        app.waitUntil(5_000) { app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size == 4 }
        clickIcon("Settings")
        // Switching back must open the first server's grid with its one-tile layout, without
        // another sign-in.
        click("Switch")
        waitForText("Cameras grid")
        app.waitUntil(5_000) { app.onAllNodesWithText("Tap to add camera").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aboutShowsTheAppsNameAndVersion() {
        signedIn()
        clickIcon("Settings")
        click("About")
        waitFor(hasText("Version 1.0"))
        waitForText("NVR Blink Mobile")
    }
}
