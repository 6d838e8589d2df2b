/*
 * Signs in with the token remembered for a saved connection, then marks the UI as signed in.
 */
package com.cybevex.nvrblinkmobile.ui

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager

suspend fun signInWithRememberedConnection(
    sessionManager: SessionManager,
    connection: SavedConnection,
    isSignedIn: MutableState<Boolean>,
) {
    sessionManager.signInWithRememberedToken(connection.id)
    // This is set only after the suspend call returns, so the flag stays unchanged if sign-in
    // throws.
    isSignedIn.value = true
}
