/*
 * Root composable that decides which screen fills the window from a few pieces of remembered
 * state. A blank splash comes first, then the connection edit form, then the add form, then login
 * or connection choice while signed out, and finally a NavHost of signed-in screens that starts at
 * the grid. Each gate returns early, so their order sets priority: a pending edit hides everything
 * else, and the add form hides both sign-in and the NavHost. The session manager, API client,
 * stream reader and both preference stores are created once and handed to every screen. The API
 * client's unauthorized callback signs the user out and leaves a notice that the signed-out
 * screens show as a dialog.
 */
package com.cybevex.nvrblinkmobile.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.GridPreferencesStore
import com.cybevex.nvrblinkmobile.data.MjpegStreamReader
import com.cybevex.nvrblinkmobile.data.SavedConnection
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TwoFactorStore
import com.cybevex.nvrblinkmobile.ui.about.AboutScreen
import com.cybevex.nvrblinkmobile.ui.cameras.CameraListScreen
import com.cybevex.nvrblinkmobile.ui.connection.ConnectionEntryScreen
import com.cybevex.nvrblinkmobile.ui.connection.ConnectionListScreen
import com.cybevex.nvrblinkmobile.ui.grid.GridViewScreen
import com.cybevex.nvrblinkmobile.ui.login.LoginScreen
import com.cybevex.nvrblinkmobile.ui.playback.PlaybackScreen
import com.cybevex.nvrblinkmobile.ui.settings.SettingsScreen
import com.cybevex.nvrblinkmobile.ui.twofactor.TwoFactorScreen
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NvrNavHost() {
    val context = LocalContext.current
    val sessionManager = remember { SessionManager(context) }
    val apiClient = remember { ApiClient(context) }
    // The stream reader is built on the API client's http field rather than being given its own.
    val streamReader = remember { MjpegStreamReader(apiClient.http) }
    val gridPreferences = remember { GridPreferencesStore(context) }
    val twoFactorStore = remember { TwoFactorStore(context) }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()

    // Both this flag and connectionsLoaded must clear before anything but the blank splash is
    // shown.
    var showSplash by remember { mutableStateOf(true) }
    var connectionsLoaded by remember { mutableStateOf(false) }
    // Held as MutableState too, so the helpers in this package can update them.
    val savedConnectionsState = remember { mutableStateOf<List<SavedConnection>>(emptyList()) }
    val isSignedInState = remember { mutableStateOf(false) }
    val activeConnectionState = remember { mutableStateOf<SavedConnection?>(null) }
    var savedConnections by savedConnectionsState
    var isSignedIn by isSignedInState
    var activeConnection by activeConnectionState
    var showEntryForm by remember { mutableStateOf(false) }
    var connectionToEdit by remember { mutableStateOf<SavedConnection?>(null) }
    // A non-null message shows the "Session ended" dialog on the signed-out screens. It is held as
    // MutableState so the sign-out helper can set it.
    val sessionExpiredNoticeState = remember { mutableStateOf<String?>(null) }
    var sessionExpiredNotice by sessionExpiredNoticeState

    // This sets a minimum splash time, not a fixed one. If loading connections takes 2000 ms, the
    // splash lasts 2000 ms; if it takes 300 ms, the splash still lasts 1200 ms.
    LaunchedEffect(Unit) {
        delay(1200)
        showSplash = false
    }

    // apiClient is remembered, so this effect runs once and installs the callback once. The
    // callback launches on the composition's scope, so the sign-out coroutine is cancelled if
    // NvrNavHost leaves composition.
    LaunchedEffect(apiClient) {
        apiClient.onUnauthorized = {
            scope.launch {
                signOutOnExpiredSession(
                    sessionManager = sessionManager,
                    activeConnection = activeConnectionState,
                    isSignedIn = isSignedInState,
                    sessionExpiredMessage = sessionExpiredNoticeState,
                )
            }
        }
    }

    // connectionsLoaded is set only after the list is assigned. That way the branches below never
    // mistake the initial empty list for "no saved connections" and open the first-run entry form.
    LaunchedEffect(Unit) {
        savedConnections = sessionManager.connections()
        connectionsLoaded = true
    }

    // The empty Surface is the splash screen.
    if (showSplash || connectionsLoaded.not()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Splash shown while the saved connections are loading.
        }
        return
    }

    // The value is copied into a local val because a delegated var cannot be smart-cast to
    // non-null.
    val pendingEditConnection = connectionToEdit
    if (pendingEditConnection != null) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Clearing connectionToEdit closes the form at once. The list refresh then runs in the
            // background, so the list may briefly show the old entry.
            ConnectionEntryScreen(
                sessionManager = sessionManager,
                apiClient = apiClient,
                editingConnection = pendingEditConnection,
                onConnectionSaved = {
                    connectionToEdit = null
                    scope.launch {
                        refreshConnections(sessionManager, savedConnectionsState)
                    }
                },
            )
        }
        return
    }

    // The add form can be opened from the signed-out list or from Settings. While signed in, the
    // form replaces the NavHost until it is saved.
    if (showEntryForm) {
        Surface(modifier = Modifier.fillMaxSize()) {
            ConnectionEntryScreen(
                sessionManager = sessionManager,
                apiClient = apiClient,
                editingConnection = null,
                onConnectionSaved = { saved ->
                    showEntryForm = false
                    scope.launch {
                        // When signed out, the new connection also becomes the active one, so the
                        // next recomposition goes straight to its login screen. When signed in,
                        // the active connection stays as it was.
                        loadConnections(sessionManager, savedConnectionsState)
                    }
                    if (isSignedIn.not()) {
                        activeConnection = saved
                    }
                },
            )
        }
        return
    }

    // Signed out: show login if a connection is selected, the entry form if none are saved, and
    // otherwise the saved list.
    if (isSignedIn.not()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            val selected = activeConnection
            if (selected != null) {
                LoginScreen(
                    sessionManager = sessionManager,
                    apiClient = apiClient,
                    connection = selected,
                    onLoggedIn = { isSignedIn = true },
                    onChangeServer = { activeConnection = null },
                )
            } else {
                when {
                    // First run. The saved connection is appended to the local list instead of
                    // being reloaded, and it is selected so login follows immediately.
                    savedConnections.isEmpty() -> {
                        ConnectionEntryScreen(
                            sessionManager = sessionManager,
                            apiClient = apiClient,
                            onConnectionSaved = { saved ->
                                savedConnections = savedConnections + saved
                                activeConnection = saved
                            },
                        )
                    }
                else -> {
                    ConnectionListScreen(
                        sessionManager = sessionManager,
                        selectedConnectionId = null,
                        showBackButton = false,
                        onSelectConnection = { connection ->
                            if (connection.isRemembered) {
                                // Remembered connections are passed to the helper with
                                // isSignedInState, skipping LoginScreen. Any other connection only
                                // becomes active, which shows its login form.
                                scope.launch {
                                    signInWithRememberedConnection(
                                        sessionManager = sessionManager,
                                        connection = connection,
                                        isSignedIn = isSignedInState,
                                    )
                                }
                            } else {
                                activeConnection = connection
                            }
                        },
                        onEditConnection = { connection ->
                            connectionToEdit = connection
                        },
                        onAddConnection = { showEntryForm = true },
                    )
                }
                }
            }

            // The dialog sits inside the signed-out Surface, so it shows only after sign-in state
            // is lost. Both dismissing it and pressing OK clear the message, so it appears once.
            sessionExpiredNotice?.let { message ->
                AlertDialog(
                    onDismissRequest = { sessionExpiredNotice = null },
                    confirmButton = {
                        TextButton(onClick = { sessionExpiredNotice = null }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Session ended") },
                    text = { Text(message) },
                )
            }
        }
        return
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Signed-in navigation always starts at the grid. Every logout callback below clears
        // activeConnection and isSignedIn together, so the next recomposition falls back to the
        // connection list or entry form rather than a login screen.
        NavHost(
            navController = navController,
            startDestination = Routes.Grid,
        ) {
            composable(Routes.Cameras) {
                CameraListScreen(
                    sessionManager = sessionManager,
                    apiClient = apiClient,
                    onOpenCamera = { cameraId, cameraName ->
                        navController.navigate(Routes.playback(cameraId, cameraName))
                    },
                    onLogout = {
                        activeConnection = null
                        isSignedIn = false
                    },
                    onBack = { navController.popBackStack() },
                )
            }
            composable(Routes.Settings) {
                // onBackToLogin moves to the grid and pops up to it inclusively, leaving a single
                // grid entry. The add and edit callbacks only set flags, and the early-return
                // gates above act on those flags. onSignOut also empties the local list, so the
                // user lands on the first-run entry form.
                SettingsScreen(
                    sessionManager = sessionManager,
                    onBackToLogin = {
                        navController.navigate(Routes.Grid) {
                            popUpTo(Routes.Grid) { inclusive = true }
                        }
                    },
                    onAddServer = { showEntryForm = true },
                    onEditSavedServer = { connection ->
                        connectionToEdit = connection
                    },
                    onOpenAbout = { navController.navigate(Routes.About) },
                    onSignOut = {
                        savedConnections = emptyList()
                        activeConnection = null
                        isSignedIn = false
                    },
                    onBack = { navController.popBackStack() },
                )
            }
            composable(Routes.About) {
                AboutScreen(onBack = { navController.popBackStack() })
            }
            // The grid is the hub that opens the camera list, two-factor and settings screens.
            composable(Routes.Grid) {
                GridViewScreen(
                    sessionManager = sessionManager,
                    apiClient = apiClient,
                    streamReader = streamReader,
                    gridPreferences = gridPreferences,
                    onOpenCamerasList = { navController.navigate(Routes.Cameras) },
                    onOpenTwoFactor = { navController.navigate(Routes.TwoFactor) },
                    onOpenSettings = { navController.navigate(Routes.Settings) },
                    onLogout = {
                        activeConnection = null
                        isSignedIn = false
                    },
                )
            }
            composable(Routes.TwoFactor) {
                TwoFactorScreen(
                    sessionManager = sessionManager,
                    apiClient = apiClient,
                    twoFactorStore = twoFactorStore,
                    onBack = { navController.popBackStack() },
                )
            }
            // Only cameraId is declared as an Int argument, and cameraName is read as a string. If
            // cameraId is missing, nothing is drawn for this entry.
            composable(
                route = Routes.Playback,
                arguments = listOf(navArgument("cameraId") { type = NavType.IntType }),
            ) { backStackEntry ->
                val cameraId = backStackEntry.arguments?.getInt("cameraId") ?: return@composable
                // A missing name becomes an empty string before decoding. URLDecoder also turns
                // "+" into a space, so a name containing a literal plus sign must be
                // percent-encoded in the route.
                val cameraName = URLDecoder.decode(
                    backStackEntry.arguments?.getString("cameraName").orEmpty(),
                    "UTF-8",
                )
                PlaybackScreen(
                    cameraId = cameraId,
                    cameraName = cameraName,
                    sessionManager = sessionManager,
                    apiClient = apiClient,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}
