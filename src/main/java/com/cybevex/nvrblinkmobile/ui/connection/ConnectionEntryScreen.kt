/*
 * Edits a host and port, checks them locally, then checks that the server answers before saving. A
 * new entry is stored with upsertConnection and its result is returned; an edit calls
 * updateConnection and returns a copy of the original with the new values, keeping its id. The
 * saved connection goes to onConnectionSaved only after every step succeeds; any failure stays on
 * this form as an error message.
 */
package com.cybevex.nvrblinkmobile.ui.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager
import kotlinx.coroutines.launch

/**
 * Form for adding a server, or editing [editingConnection] when it is given. The server must
 * answer before anything is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionEntryScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    editingConnection: SavedConnection? = null,
    onConnectionSaved: (SavedConnection) -> Unit,
) {
    // Remembered without a key, so the fields keep their first values even if a different
    // editingConnection arrives later in the same composition.
    var host by remember { mutableStateOf(editingConnection?.host ?: "") }
    var port by remember { mutableStateOf(editingConnection?.port ?: "") }
    var isBusy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun save() {
        val trimmedHost = host.trim()
        val trimmedPort = port.trim()
        // Input problems are reported without any request.
        if (trimmedHost.isEmpty() || trimmedPort.isEmpty()) {
            errorMessage = "Enter the server's host and port."
            return
        }
        // Accepts only whole numbers from 1 to 65535: "8443" passes, while "0", "70000" and "84a"
        // all stop here.
        if (trimmedPort.toIntOrNull()?.takeIf { it in 1..65535 } == null) {
            errorMessage = "The port must be a number."
            return
        }
        scope.launch {
            // Busy disables Save and shows the spinner, and the previous error is cleared before
            // the new attempt.
            isBusy = true
            errorMessage = null
            try {
                // Nothing is written unless this check passes; a false result ends the attempt
                // with a message naming the host and port.
                if (!apiClient.checkReachable(trimmedHost, trimmedPort)) {
                    errorMessage = "Can't reach the server at $trimmedHost:$trimmedPort."
                    return@launch
                }
                // The scheme is always https, joined to the trimmed host and port with a colon.
                val serverUrl = "https://$trimmedHost:$trimmedPort"
                val editing = editingConnection
                val saved = if (editing == null) {
                    sessionManager.upsertConnection(serverUrl, trimmedHost, trimmedPort)
                } else {
                    sessionManager.updateConnection(editing.id, serverUrl, trimmedHost, trimmedPort)
                    // The label becomes the server URL; every other field of the original, such as
                    // its id, is kept by copy.
                    editing.copy(label = serverUrl, host = trimmedHost, port = trimmedPort)
                }
                // Reached only after both the reachability check and the store call succeed.
                onConnectionSaved(saved)
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not save the server."
            } finally {
                // Also runs after the early return above, so the button comes back after an
                // unreachable server too.
                isBusy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(if (editingConnection == null) "Add server" else "Edit server") })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                label = { Text("Host") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = port,
                onValueChange = { port = it },
                label = { Text("Port") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { save() },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            if (isBusy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
            // At most one error shows at a time, since each new attempt clears the previous one
            // first.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
