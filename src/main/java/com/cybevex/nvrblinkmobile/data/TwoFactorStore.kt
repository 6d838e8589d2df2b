/*
 * Keeps a TOTP secret in a SecureTokenStore and empties the legacy plaintext DataStore behind it.
 * Every read through currentSecret first copies any legacy value across, and save and clear both
 * delete the plaintext entry.
 */
package com.cybevex.nvrblinkmobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class TwoFactorStore(private val context: Context) {

    private val secureStore = SecureTokenStore(context, "two_factor_secure")
    private val secretKey = "totp_secret"

    /**
     * Migration or read failures come back as null, so callers cannot tell an unreadable secret
     * from no secret.
     */
    suspend fun currentSecret(): String? = try {
        migrateLegacySecretIfNeeded()
        secureStore.read(secretKey)
    } catch (_: Exception) {
        null
    }

    /** Throws when the secure store can't keep [secret]; the legacy copy is then left alone. */
    suspend fun save(secret: String) {
        secureStore.write(secretKey, secret)
        clearLegacyPlaintext()
    }

    suspend fun clear() {
        try {
            // Errors here are swallowed so the legacy plaintext is still removed.
            secureStore.clear(secretKey)
        } catch (_: Exception) {
        }
        clearLegacyPlaintext()
    }

    private object Keys {
        val secret = stringPreferencesKey("totp_secret")
    }

    // Moves a plaintext secret from the legacy DataStore into the secure store, then removes it.
    private suspend fun migrateLegacySecretIfNeeded() {
        // Any failure leaves the legacy value in place, so the next read retries the migration.
        try {
            val legacy = context.twoFactorDataStore.data.first()[Keys.secret] ?: return
            // An existing secure value wins; the legacy copy is deleted either way.
            if (secureStore.read(secretKey) == null) {
                secureStore.write(secretKey, legacy)
            }
            context.twoFactorDataStore.edit { prefs -> prefs.remove(Keys.secret) }
        } catch (_: Exception) {
        }
    }

    private suspend fun clearLegacyPlaintext() {
        try {
            context.twoFactorDataStore.edit { prefs -> prefs.remove(Keys.secret) }
        } catch (_: Exception) {
        }
    }
}
