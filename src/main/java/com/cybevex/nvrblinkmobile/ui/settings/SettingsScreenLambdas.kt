/*
 * Stores the settings screen's fixed text and icon content as composable lambda values, one for
 * each title, button label and dialog part, so callers can pass them straight into composable
 * slots.
 */
package com.cybevex.nvrblinkmobile.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SettingsScreenLambdas {
    internal val titleLambda: @Composable () -> Unit = {
        Text("Settings")
    }

    internal val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver matches slots that lay out their content in a row, such as Material 3
     * button content.
     */
    internal val resetAppButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Reset App")
    }

    /**
     * Draws the label in the theme's error color so the destructive choice stands apart from
     * Cancel.
     */
    internal val confirmResetButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Reset", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val resetDialogTitleLambda: @Composable () -> Unit = {
        Text("Reset App?")
    }

    internal val resetDialogBodyLambda: @Composable () -> Unit = {
        Text("This removes every saved connection and remembered login. This cannot be undone.")
    }
}
