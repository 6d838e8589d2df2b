package com.cybevex.nvrblinkmobile

import androidx.compose.runtime.Composable
import com.cybevex.nvrblinkmobile.ui.NvrNavHost
import com.cybevex.nvrblinkmobile.ui.theme.CybeVexTheme

/** The app's root: the dark theme around the navigation host. */
@Composable
fun CybeVexApp() {
    CybeVexTheme { NvrNavHost() }
}
