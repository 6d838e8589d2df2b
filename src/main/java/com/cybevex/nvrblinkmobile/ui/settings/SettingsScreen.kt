/*
 * Lists the saved servers and marks the active one. It lets the user switch to a server with a
 * remembered login, edit or add servers, open About, or reset everything. A one-time effect fills
 * the connections state and the active id when the screen first composes, and nothing shown here
 * reloads them while it stays open. Actions that touch the session run in the screen's coroutine
 * scope and navigate only after their sessionManager call returns: Switch then goes back to login,
 * and a confirmed reset then signs out. The reset confirmation is a separate dialog that the
 * showResetDialog flag shows and hides.
 */
package com.cybevex.nvrblinkmobile.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.ui.loadConnections
import com.cybevex.nvrblinkmobile.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Saved servers (edit, add, switch to a remembered one), About, and Reset App, which wipes every
 * saved server and login after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    sessionManager: SessionManager,
    onBackToLogin: () -> Unit,
    onAddServer: () -> Unit,
    onEditSavedServer: (SavedConnection) -> Unit,
    onOpenAbout: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    // A State object rather than a delegated var because loadConnections receives the State
    // itself.
    val connections = remember { mutableStateOf<List<SavedConnection>>(emptyList()) }
    // Null until the effect runs. It also stays null when there is no active connection, and then
    // no row is marked Current.
    var activeId by remember { mutableStateOf<String?>(null) }
    var showResetDialog by remember { mutableStateOf(false) }
    // Set only when the initial load throws.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            loadConnections(sessionManager, connections)
            // Read after the list has loaded. If either call throws, the catch shows the error and
            // activeId stays null.
            activeId = sessionManager.activeConnection()?.id
        } catch (e: Exception) {
            errorMessage = "Could not load servers: ${e.message}"
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = SettingsScreenLambdas.titleLambda, navigationIcon = {
            IconButton(onClick = onBack, content = SettingsScreenLambdas.backIconLambda)
        }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Servers", style = MaterialTheme.typography.titleMedium)
            // One row per saved connection, in the order the state holds them; with none, only the
            // heading and buttons show.
            connections.value.forEach { connection ->
                val server = "${connection.host}:${connection.port}"
                // Current wins over remembered: an active server with a remembered login shows
                // "Current" and offers no Switch button.
                val isActive = connection.id == activeId
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(server)
                        Text(
                            if (isActive) "Current" else if (connection.isRemembered) "Remembered login" else "Sign-in required",
                            color = if (isActive) MaterialTheme.colorScheme.primary else TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only a remembered login can be switched to without signing in again.
                    if (!isActive && connection.isRemembered) {
                        TextButton(onClick = {
                            scope.launch {
                                // onBackToLogin runs only after signInWithRememberedToken has
                                // returned.
                                sessionManager.signInWithRememberedToken(connection.id)
                                onBackToLogin()
                            }
                        }) { Text("Switch") }
                    }
                    // Editing is offered for every server, the active one included, and the whole
                    // SavedConnection goes to the caller.
                    IconButton(onClick = { onEditSavedServer(connection) }) {
                        // The content description includes host and port so screen readers can
                        // tell the edit buttons apart.
                        Icon(Icons.Filled.Edit, "Edit $server")
                    }
                }
            }
            OutlinedButton(onClick = onAddServer) { Text("Add server") }
            HorizontalDivider()
            OutlinedButton(onClick = onOpenAbout) { Text("About") }
            // Only opens the confirmation dialog; nothing is reset until the user confirms.
            Button(
                onClick = { showResetDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = SettingsScreenLambdas.resetAppButtonLambda,
            )
            // Shown at the end of the scrolling column, after the reset button.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    // Tapping outside the dialog or pressing Cancel only hides it.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = SettingsScreenLambdas.resetDialogTitleLambda,
            text = SettingsScreenLambdas.resetDialogBodyLambda,
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        scope.launch {
                            // The dialog is hidden before the reset starts, and onSignOut runs
                            // only after resetAll returns.
                            sessionManager.resetAll()
                            onSignOut()
                        }
                    },
                    content = SettingsScreenLambdas.confirmResetButtonLambda,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false },
                    content = SettingsScreenLambdas.cancelButtonLambda,
                )
            },
        )
    }
}
