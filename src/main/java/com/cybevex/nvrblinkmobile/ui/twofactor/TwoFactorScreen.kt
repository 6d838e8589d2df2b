/*
 * Shows and changes the account's two-factor state. On entry the screen asks the server whether
 * 2FA is on and reads any secret held by TwoFactorStore. It then picks one of three views: a live
 * code with a disable button, a set-up button, or an enable button. The screen keeps four
 * MutableState holders and hands the same objects to each button action, so whatever an action
 * writes redraws the screen. enableOnThisDevice and disable run in the screen's coroutine scope,
 * toggle the busy flag around the server call, and touch local storage only after the server call
 * returns.
 */
package com.cybevex.nvrblinkmobile.ui.twofactor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TotpGenerator
import com.cybevex.nvrblinkmobile.data.TwoFactorStore
import com.cybevex.nvrblinkmobile.ui.theme.Accent
import com.cybevex.nvrblinkmobile.ui.theme.Danger
import com.cybevex.nvrblinkmobile.ui.theme.TextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used only as the denominator of the countdown bar in RotatingCode; it is not passed to
 * TotpGenerator here.
 */
private const val StepSeconds = 30

/**
 * Two-factor authentication management. Shows:
 *   - whether the server-side flag is on
 *   - whether this device has the secret locally (per `TwoFactorStore`)
 *   - a live-rotating code when both are true
 *   - an enable/disable toggle
 *
 * Enable: the server provisions a secret, which is then saved to the local store.
 * Disable: turns 2FA off on the server and clears the local store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwoFactorScreen(
    sessionManager: SessionManager,
    apiClient: ApiClient,
    twoFactorStore: TwoFactorStore,
    onBack: () -> Unit,
) {
    // Starts true so a spinner replaces the content until the first status load finishes, whether
    // it succeeds or fails.
    var isLoading by remember { mutableStateOf(true) }
    // Held as MutableState so the button actions can hand them on to enableOnThisDevice / disable.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val serverEnabledState = remember { mutableStateOf(false) }
    val isBusyState = remember { mutableStateOf(false) }
    val localSecretState = remember { mutableStateOf<String?>(null) }
    // These delegates read and write the holders above, so writes made here and writes made by the
    // actions go to the same state.
    var errorMessage by errorMessageState
    var serverEnabled by serverEnabledState
    val isBusy by isBusyState
    var localSecret by localSecretState
    // Coroutines launched in this scope are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // Fetches the server flag first and only then reads the local secret. If the token or server
    // URL is missing it sets an error and returns. That leaves serverEnabled false and localSecret
    // null, so the enable view shows with the message below it.
    suspend fun refresh() {
        val token = sessionManager.currentToken()
        val url = sessionManager.currentServerUrl()
        if (token == null || url == null) {
            errorMessage = "Not signed in."
            return
        }
        val response = apiClient.getTwoFactorStatus(url, token)
        serverEnabled = response.enabled
        localSecret = twoFactorStore.currentSecret()
    }

    // Keyed on Unit, so the status loads once when the screen enters composition, not on each
    // recomposition. Any exception from the fetch becomes an error message, and the finally block
    // clears the loading flag in every case.
    LaunchedEffect(Unit) {
        try {
            refresh()
        } catch (e: Exception) {
            errorMessage = "Could not load 2FA status: ${e.message}"
        } finally {
            isLoading = false
        }
    }

    // Built anew on each recomposition, but all three actions share the same state holders, so a
    // result written by any of them redraws this screen.
    val disableAction = DisableAction(
        scope, sessionManager, apiClient, twoFactorStore,
        isBusyState, errorMessageState, localSecretState, serverEnabledState,
    )
    val enableAction = EnableOnThisDeviceAction(
        scope, sessionManager, apiClient, twoFactorStore,
        isBusyState, errorMessageState, localSecretState, serverEnabledState,
    )
    val setUpAction = SetUpOnThisDeviceAction(
        scope, sessionManager, apiClient, twoFactorStore,
        isBusyState, errorMessageState, localSecretState, serverEnabledState,
    )

    Scaffold(
        topBar = { TopAppBar(title = TwoFactorScreenLambdas.titleText, navigationIcon = {
            IconButton(onClick = onBack, content = TwoFactorScreenLambdas.backIcon)
        }) },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Order matters because the first branch needs both the server flag and a
                    // local secret. With the server on and no secret, the set-up branch shows.
                    // With the server off, the enable button shows even if a secret is still
                    // stored locally.
                    when {
                        serverEnabled && localSecret != null -> {
                            Text(
                                "Enter this code on the web remote portal after your password, or when this device's app asks for it.",
                                color = TextSecondary,
                                textAlign = TextAlign.Center,
                            )
                            // The !! is needed because a delegated var cannot be smart-cast; the
                            // branch condition has already checked that it is non-null.
                            RotatingCode(localSecret!!)
                            OutlinedButton(
                                onClick = disableAction,
                                enabled = !isBusy,
                                content = TwoFactorScreenLambdas.disableButtonText,
                            )
                        }
                        serverEnabled -> {
                            Text(
                                "2FA is enabled for your account, but this device doesn't have the code generator set up.",
                                color = TextSecondary,
                                textAlign = TextAlign.Center,
                            )
                            Button(
                                onClick = setUpAction,
                                enabled = !isBusy,
                                content = TwoFactorScreenLambdas.setUpButtonText,
                            )
                        }
                        else -> {
                            Text(
                                "Adds a 6-digit code requirement after your password when signing into the web remote portal.",
                                color = TextSecondary,
                                textAlign = TextAlign.Center,
                            )
                            Button(
                                onClick = enableAction,
                                enabled = !isBusy,
                                content = TwoFactorScreenLambdas.enableButtonText,
                            )
                        }
                    }
                    // Shown below the buttons, which the same flag disables while an action runs.
                    if (isBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    }
                    errorMessage?.let {
                        Text(it, color = Danger, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/** Provisions 2FA on the server and keeps its secret on this device. */
internal fun enableOnThisDevice(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    twoFactorStore: TwoFactorStore,
    isBusyState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    localSecretState: MutableState<String?>,
    serverEnabledState: MutableState<Boolean>,
) {
    var isBusy by isBusyState
    var errorMessage by errorMessageState
    var localSecret by localSecretState
    var serverEnabled by serverEnabledState
    // The busy flag and the cleared error are set inside the launched coroutine. The finally block
    // resets busy on every exit path, including the early returns below.
    scope.launch {
        isBusy = true
        errorMessage = null
        try {
            // A missing token or server URL ends the job silently: no error message is set and
            // nothing is saved.
            val token = sessionManager.currentToken() ?: return@launch
            val url = sessionManager.currentServerUrl() ?: return@launch
            val response = apiClient.provisionTwoFactor(url, token)
            // The secret is stored before the UI state changes; if save throws, the screen keeps
            // its old view and shows the error instead.
            twoFactorStore.save(response.secret)
            localSecret = response.secret
            serverEnabled = true
        } catch (e: Exception) {
            errorMessage = "Could not enable 2FA: ${e.message}"
        } finally {
            isBusy = false
        }
    }
}

/** Turns 2FA off on the server, then forgets this device's secret. */
internal fun disable(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    apiClient: ApiClient,
    twoFactorStore: TwoFactorStore,
    isBusyState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    localSecretState: MutableState<String?>,
    serverEnabledState: MutableState<Boolean>,
) {
    var isBusy by isBusyState
    var errorMessage by errorMessageState
    var localSecret by localSecretState
    var serverEnabled by serverEnabledState
    scope.launch {
        isBusy = true
        errorMessage = null
        try {
            // Same silent early return as in enableOnThisDevice when the token or server URL is
            // missing.
            val token = sessionManager.currentToken() ?: return@launch
            val url = sessionManager.currentServerUrl() ?: return@launch
            // The server call comes first. If it throws, the local secret is kept and the screen
            // still shows the code.
            apiClient.disableTwoFactor(url, token)
            twoFactorStore.clear()
            localSecret = null
            serverEnabled = false
        } catch (e: Exception) {
            errorMessage = "Could not disable 2FA: ${e.message}"
        } finally {
            isBusy = false
        }
    }
}

/**
 * Shows the current code for secret and a bar counting down to the next one.
 */
@Composable
private fun RotatingCode(secret: String) {
    // Seeded at first composition so a code shows right away, before the effect's first tick.
    var code by remember { mutableStateOf(TotpGenerator.computeCode(secret)) }
    var secondsRemaining by remember { mutableStateOf(TotpGenerator.secondsRemainingInWindow()) }

    // Keyed on secret, so a new secret restarts the loop. The loop ends when the composable leaves
    // the composition, which cancels the effect at its delay.
    LaunchedEffect(secret) {
        while (true) {
            // One timestamp feeds both calls, so the code and the countdown come from the same
            // second and cannot straddle a window boundary.
            val now = System.currentTimeMillis() / 1000L
            code = TotpGenerator.computeCode(secret, now)
            secondsRemaining = TotpGenerator.secondsRemainingInWindow(now)
            delay(1000)
        }
    }

    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A six-character code such as "123456" becomes "123  456", joined by two spaces.
        Text(
            // Split into groups of three.
            code.chunked(3).joinToString("  "),
            color = Accent,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )
        // The fraction falls as time runs out; with 15 seconds remaining it is 15 / 30 = 0.5, so
        // the bar is half full.
        LinearProgressIndicator(
            progress = { secondsRemaining.toFloat() / StepSeconds.toFloat() },
            modifier = Modifier.fillMaxWidth(0.5f),
        )
    }
}
