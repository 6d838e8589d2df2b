/*
 * Collects a username and password for one saved server and sends them through apiClient.login. On
 * success it passes the returned token to sessionManager.signIn and then calls onLoggedIn. The
 * fields, the remember-me flag, a busy flag and the last error live in remembered Compose state,
 * so they survive recomposition but not the screen leaving composition. signIn checks the input
 * locally first and only then launches a coroutine in the screen's scope. Any failure ends as text
 * in the error line at the bottom.
 */
package com.cybevex.nvrblinkmobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.ApiException
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager
import kotlinx.coroutines.launch

/**
 * Sign-in form for [connection]. "Remember me" keeps the token so the server can be reopened
 * without a password.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    connection: SavedConnection,
    onLoggedIn: () -> Unit,
    onChangeServer: () -> Unit,
) {
    // Prefilled from the connection's remembered username when there is one, otherwise empty; the
    // password field always starts empty.
    var username by remember { mutableStateOf(connection.rememberedUsername ?: "") }
    var password by remember { mutableStateOf("") }
    // Off by default. Its value is read inside the coroutine after apiClient.login returns, not
    // when the button is pressed, because the checkbox stays usable during the request.
    var rememberMe by remember { mutableStateOf(false) }
    // True while a sign-in coroutine runs; it disables the Sign in button and shows the small
    // spinner.
    var isBusy by remember { mutableStateOf(false) }
    // Null hides the error line; each new attempt clears it before calling the server.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The username is trimmed but the password is not. So "  bob " signs in as "bob", while a
    // password made of spaces passes the empty check and is sent as typed.
    fun signIn() {
        val name = username.trim()
        if (name.isEmpty() || password.isEmpty()) {
            errorMessage = "Enter your username and password."
            return
        }
        // Runs in the scope from rememberCoroutineScope, so the request is cancelled if the screen
        // leaves composition, and onLoggedIn is then never called.
        scope.launch {
            isBusy = true
            errorMessage = null
            try {
                // The token is stored only if this call returns without throwing.
                val response = apiClient.login(connection.serverUrl, name, password)
                // The trimmed name, not the raw field, is stored with the token.
                sessionManager.signIn(connection.id, response.token, name, rememberMe)
                // Runs only after sessionManager.signIn has returned; if either call throws, one
                // of the catch blocks sets the error and navigation is skipped.
                onLoggedIn()
            } catch (e: ApiException) {
                // The server's own message, e.g. wrong credentials.
                errorMessage = e.message
            } catch (e: Exception) {
                // Connection failures, including a refused certificate pin (an SSLException).
                errorMessage = e.message ?: "Could not reach the server."
            } finally {
                // Runs on success, on either caught failure and on cancellation, so the button
                // never stays disabled after an attempt ends.
                isBusy = false
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Sign in") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shows which server the credentials go to; the request itself uses
            // connection.serverUrl, not this host and port.
            Text("${connection.host}:${connection.port}", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The Row carries the toggle with Role.Checkbox, so accessibility services treat the
            // label and box as one checkbox.
            Row(
                modifier = Modifier.toggleable(
                    value = rememberMe,
                    role = Role.Checkbox,
                    onValueChange = { rememberMe = it },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row toggles, so the checkbox itself takes no click.
                Checkbox(checked = rememberMe, onCheckedChange = null)
                Text("Remember me", modifier = Modifier.padding(start = 8.dp))
            }
            // A click with an empty username or password only sets the error message and sends
            // nothing.
            Button(
                onClick = { signIn() },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in") }
            // Stays enabled even while a sign-in is in flight.
            TextButton(onClick = onChangeServer) { Text("Change server") }
            if (isBusy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
            // Whatever the last attempt left here stays until the next attempt or a failed local
            // check replaces it.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
