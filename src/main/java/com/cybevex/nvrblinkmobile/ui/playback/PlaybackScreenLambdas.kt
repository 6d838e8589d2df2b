/*
 * Defines composable lambdas for playback dialog buttons and toolbar icons. Each is built once at
 * top level, so every use shares one instance.
 */
package com.cybevex.nvrblinkmobile.ui.playback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
 * straight in as button content.
 */
internal val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }
internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Uses the same PlayCircle image as playIcon; only the description differs.
 */
internal val playSelectedIcon: @Composable () -> Unit = { Icon(Icons.Filled.PlayCircle, "Play selected") }
internal val chooseDateIcon: @Composable () -> Unit = { Icon(Icons.Filled.CalendarMonth, "Choose date") }
internal val selectRecordingsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Checklist, "Select recordings") }
internal val playIcon: @Composable () -> Unit = { Icon(Icons.Filled.PlayCircle, "Play") }
/**
 * The tint is forced to white, while the other icons keep Icon's default tint from the surrounding
 * content colour.
 */
internal val closePlayerIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Close player",
        tint = Color.White
    )
}
