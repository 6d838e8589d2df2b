package com.cybevex.nvrblinkmobile.ui

/**
 * Engineer authentication state.
 *
 * - [LoggedOut] — not signed in
 * - [NeedsPasswordChange] — signed in, but the password must be changed
 * - [Ready] — signed in, normal access
 */
sealed class EngineerAuthState {
    data object LoggedOut : EngineerAuthState()
    data class Ready(val accessToken: String) : EngineerAuthState()
    /**
     * Still carries an access token like Ready; only LoggedOut holds none.
     */
    data class NeedsPasswordChange(val accessToken: String) : EngineerAuthState()
}
