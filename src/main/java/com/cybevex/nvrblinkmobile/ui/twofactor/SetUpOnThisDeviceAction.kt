/*
 * Backs the set-up button with the same captured scope, services and state holders as
 * EnableOnThisDeviceAction, and forwards them to the same enableOnThisDevice function, so both
 * buttons start an identical flow.
 */
package com.cybevex.nvrblinkmobile.ui.twofactor

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TwoFactorStore
import kotlinx.coroutines.CoroutineScope

/** Set-up button callback that runs [enableOnThisDevice] with the screen's captured state. */
internal class SetUpOnThisDeviceAction(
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
     * No argument here differs from the enable action, so any difference in outcome can only come
     * from the values these holders carry when the button is pressed.
     */
    override fun invoke() {
        enableOnThisDevice(
            scope, sessionManager, apiClient, twoFactorStore,
            isBusy, errorMessage, localSecret, serverEnabled,
        )
    }
}
