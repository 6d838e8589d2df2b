/*
 * Handles an expired session by signing out through the session manager, then clearing the active
 * connection and signed-in flag and setting a message for the user.
 */
package com.cybevex.nvrblinkmobile.ui

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager

suspend fun signOutOnExpiredSession(
    sessionManager: SessionManager,
    activeConnection: MutableState<SavedConnection?>,
    isSignedIn: MutableState<Boolean>,
    sessionExpiredMessage: MutableState<String?>,
) {
    // This runs first, so if it throws, none of the UI state below changes.
    sessionManager.signOutDueToExpiredSession()
    activeConnection.value = null
    isSignedIn.value = false
    sessionExpiredMessage.value = "Your session expired. Please sign in again."
}
