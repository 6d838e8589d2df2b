/*
 * Reads the saved connections from the session manager and stores them in Compose state, so
 * anything reading that state recomposes.
 */
package com.cybevex.nvrblinkmobile.ui

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager

suspend fun loadConnections(
    sessionManager: SessionManager,
    connections: MutableState<List<SavedConnection>>,
) {
    connections.value = sessionManager.connections()
}
