/*
 * Wraps the disable flow in an object that can serve as a plain () -> Unit click handler. The
 * constructor captures the coroutine scope, three data-layer services and four Compose state
 * holders, and each invoke hands them in a fixed order to disable.
 */
package com.cybevex.nvrblinkmobile.ui.twofactor

import androidx.compose.runtime.MutableState
import com.cybevex.nvrblinkmobile.data.ApiClient
import com.cybevex.nvrblinkmobile.data.SessionManager
import com.cybevex.nvrblinkmobile.data.TwoFactorStore
import kotlinx.coroutines.CoroutineScope

/** Callback that runs [disable] with the screen's captured state. */
internal class DisableAction(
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
     * Each call forwards the same captured holders, so state written during one run is what the
     * next run sees.
     */
    override fun invoke() {
        disable(
            scope, sessionManager, apiClient, twoFactorStore,
            isBusy, errorMessage, localSecret, serverEnabled,
        )
    }
}
