/*
 * Defines the app's fixed dark colours, maps most of them onto a Material 3 dark colour scheme,
 * and wraps content in a MaterialTheme that uses that scheme.
 */
package com.cybevex.nvrblinkmobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark palette and Material theme used across the app.
 */

// ---- dark palette -------------------------------------------------------------------
val AppBackground    = Color(0xFF0D0F13)  // background
val Surface          = Color(0xFF161920)  // surface
val SurfaceElevated  = Color(0xFF1B1F27)  // surfaceVariant
val Border           = Color(0xFF2A2E37)  // outline
val Accent           = Color(0xFF4F86FA)  // primary
val TextPrimary      = Color(0xFFF1F3F7)  // onBackground / onSurface
/**
 * TextSecondary, Success and Warning have no slot in the scheme below, so screens must use these
 * values directly rather than reading them from MaterialTheme.colorScheme.
 */
val TextSecondary    = Color(0xFF8B93A3)
val Success          = Color(0xFF22C55E)
val Warning          = Color(0xFFF5A524)
val Danger           = Color(0xFFF0455C)  // error

private val CybeVexColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    error = Danger,
    outline = Border,
)

@Composable
fun CybeVexTheme(content: @Composable () -> Unit) {
    // Only colorScheme is passed, so typography and shapes keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = CybeVexColorScheme,
        content = content,
    )
}
