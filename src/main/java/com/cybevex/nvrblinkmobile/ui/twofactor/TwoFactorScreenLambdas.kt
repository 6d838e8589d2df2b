/*
 * Holds the two-factor screen's fixed composable pieces as properties of a singleton object. Each
 * lambda is created once, so the same instance is passed on every recomposition.
 */
package com.cybevex.nvrblinkmobile.ui.twofactor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Static composable content shared by the two-factor screen's app bar and buttons. */
object TwoFactorScreenLambdas {
    val titleText: @Composable () -> Unit =
        { Text("Two-Factor Authentication") }

    /**
     * The "Back" content description gives the icon-only button a label for accessibility
     * services.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    /**
     * These three take a RowScope receiver to fit a Material 3 button's content slot, while the
     * two above are plain composables for the app bar.
     */
    val disableButtonText: @Composable RowScope.() -> Unit =
        { Text("Disable 2FA") }

    val setUpButtonText: @Composable RowScope.() -> Unit =
        { Text("Set Up on This Device") }

    val enableButtonText: @Composable RowScope.() -> Unit =
        { Text("Enable 2FA") }
}
