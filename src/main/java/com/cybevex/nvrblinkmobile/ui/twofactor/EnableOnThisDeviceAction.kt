/*
 * Turns the enable flow into a () -> Unit click handler. It stores the scope, services and screen
 * state holders once and passes them unchanged to enableOnThisDevice whenever it is invoked.
 */
package com.cybevex.nvrblinkmobile.ui.twofactor

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TwoFactorStore
import kotlinx.coroutines.CoroutineScope

/** Callback that runs [enableOnThisDevice] with the screen's captured state. */
internal class EnableOnThisDeviceAction(
    private val scope: CoroutineScope,
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    private val twoFactorStore: TwoFactorStore,
    private val isBusy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val localSecret: MutableState<String?>,
    private val serverEnabled: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Argument order must match enableOnThisDevice exactly: errorMessage and localSecret share a
     * type, as do isBusy and serverEnabled, so swapping either pair would still compile.
     */
    override fun invoke() {
        enableOnThisDevice(
            scope, sessionManager, apiClient, twoFactorStore,
            isBusy, errorMessage, localSecret, serverEnabled,
        )
    }
}
