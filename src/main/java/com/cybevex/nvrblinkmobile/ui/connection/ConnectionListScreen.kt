/*
 * Lists saved servers, marks the selected one, and offers select, edit and remove on each row. The
 * list lives in a MutableState object that is passed to loadConnections on first composition and
 * to refreshConnections after a removal. Selecting, editing and adding only call back to the
 * caller; removal is the one change made here, through SessionManager.
 */
package com.cybevex.nvrblinkmobile.ui.connection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.ui.loadConnections
import com.cybevex.nvrblinkmobile.ui.refreshConnections
import kotlinx.coroutines.launch

/**
 * The saved servers. Tapping a row selects it; each row can be edited or removed. The row with
 * [selectedConnectionId] is marked as the current server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionListScreen(
    sessionManager: SessionManager,
    selectedConnectionId: String?,
    showBackButton: Boolean,
    onSelectConnection: (SavedConnection) -> Unit,
    onEditConnection: (SavedConnection) -> Unit,
    onAddConnection: () -> Unit,
    onBack: () -> Unit = {},
) {
    // Held as a MutableState object rather than a delegated var, so the same object can be passed
    // to the loading helpers.
    val connections = remember { mutableStateOf<List<SavedConnection>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs once on entry; a load failure is caught and shown above the list instead of ending the
    // screen.
    LaunchedEffect(Unit) {
        try {
            loadConnections(sessionManager, connections)
        } catch (e: Exception) {
            errorMessage = "Could not load servers: ${e.message}"
        }
    }

    // Clears any earlier error, then removes and refreshes in that order; if the removal throws,
    // the refresh is skipped and the shown list stays as it was.
    fun remove(connection: SavedConnection) {
        scope.launch {
            errorMessage = null
            try {
                sessionManager.removeConnection(connection.id)
                refreshConnections(sessionManager, connections)
            } catch (e: Exception) {
                errorMessage = "Could not remove the server: ${e.message}"
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Servers") },
                navigationIcon = {
                    if (showBackButton) {
                        // With showBackButton false the navigation slot is left empty.
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                },
                actions = {
                    IconButton(onClick = onAddConnection) { Icon(Icons.Filled.Add, "Add server") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            LazyColumn {
                // Rows are keyed by connection id, so removing one server leaves each other row's
                // state with its own item.
                items(connections.value, key = { it.id }) { connection ->
                    ConnectionRow(
                        connection = connection,
                        isSelected = connection.id == selectedConnectionId,
                        onSelect = { onSelectConnection(connection) },
                        onEdit = { onEditConnection(connection) },
                        onRemove = { remove(connection) },
                    )
                    // A divider follows every row, the last one included.
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * One server row: tapping the row selects it, while the trailing icons edit or remove it.
 */
@Composable
private fun ConnectionRow(
    connection: SavedConnection,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    // host:port is both the headline and part of the icons' content descriptions, such as "Edit"
    // followed by the server, so screen readers can tell the rows apart.
    val server = "${connection.host}:${connection.port}"
    // The supporting line shows the remembered user name when isRemembered is set, and otherwise
    // says that sign-in is required.
    ListItem(
        modifier = Modifier.clickable(onClick = onSelect),
        headlineContent = { Text(server) },
        supportingContent = {
            Text(
                if (connection.isRemembered) {
                    "Remembered login: ${connection.rememberedUsername}"
                } else {
                    "Sign-in required"
                },
            )
        },
        leadingContent = if (isSelected) {
            { Icon(Icons.Filled.Check, "Current", tint = MaterialTheme.colorScheme.primary) }
        } else {
            // A null leading slot draws no icon, so unselected rows show no marker.
            null
        },
        trailingContent = {
            Row {
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Edit $server") }
                // Remove takes effect at once, with no confirmation step in this row.
                IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, "Remove $server") }
            }
        },
        colors = ListItemDefaults.colors(
            containerColor = if (isSelected) {
                // Besides its check mark, the selected row also gets the surfaceVariant
                // background.
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
    )
}
