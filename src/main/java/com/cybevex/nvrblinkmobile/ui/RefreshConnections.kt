/*
 * Reloads the saved connections into Compose state; the body is the same as loadConnections, so
 * both leave the same list.
 */
package com.cybevex.nvrblinkmobile.ui

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager

suspend fun refreshConnections(
    sessionManager: SessionManager,
    connections: MutableState<List<SavedConnection>>,
) {
    connections.value = sessionManager.connections()
}
