package com.cybevex.nvrblinkmobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cybevex.nvrblinkmobile.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, its Android host here, outside the test suite, and prints the
 * texts of the first screen it shows (see the README).
 */
@RunWith(AndroidJUnit4::class)
class AppLaunch {
    init {
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val any = SemanticsMatcher("any node") { true }
        fun texts() = app.onAllNodes(any, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        app.waitUntil(10_000) { texts().isNotEmpty() }
        println("First screen of ${MainActivity::class.java.name}:")
        texts().forEach { println("  $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLaunch::class.java)
            result.failures.forEach { println(it.trace) }
            // The host's worker threads never end by themselves, so the launch ends the process.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
