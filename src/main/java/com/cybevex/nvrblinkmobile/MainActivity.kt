/*
 * Sets up a single activity that draws edge to edge with the system bars hidden and shows the
 * CybeVexApp composable inside a MaterialTheme.
 */
package com.cybevex.nvrblinkmobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
        setContent {
            MaterialTheme {
                CybeVexApp()
            }
        }
    }

    /**
     * Hides the system bars again on every resume, so they stay hidden when the user comes back to
     * the activity.
     */
    override fun onResume() {
        super.onResume()
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }
}
