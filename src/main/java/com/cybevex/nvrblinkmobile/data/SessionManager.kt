package com.cybevex.nvrblinkmobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Auth lifecycle + saved connections.
 *
 * The saved-connection list is persisted in DataStore, remembered tokens in
 * [SecureTokenStore], and the active credential is held in memory only.
 */
class SessionManager(private val context: Context) {

    /**
     * Lets stored JSON with fields this class no longer has still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(SavedConnection.serializer())

    // Tokens never touch DataStore: the saved-connection list persists via prefs but
    // each remembered token lives in the secure store, keyed by connection id.
    private val secureTokenStore = SecureTokenStore(context, "session_secure")

    // Active credential used for API calls. Activation, saved-login sign-in and
    // logout all mutate this.
    @Volatile
    private var activeConnectionId: String? = null

    @Volatile
    private var activeToken: String? = null

    suspend fun connections(): List<SavedConnection> {
        ensureLoaded()
        return cachedConnections
    }

    suspend fun isSignedIn(): Boolean = activeToken != null && activeConnectionId != null

    suspend fun activeConnection(): SavedConnection? {
        ensureLoaded()
        return cachedConnections.firstOrNull { it.id == activeConnectionId }
    }

    suspend fun currentToken(): String? = activeToken

    /**
     * Null when nothing is active or the active id is no longer in the list.
     */
    suspend fun currentServerUrl(): String? = activeConnection()?.serverUrl

    // In-memory copy of the saved connections, loaded lazily from DataStore and written
    // back by [persist] after every change.
    @Volatile
    private var cachedConnections: List<SavedConnection> = emptyList()

    @Volatile
    private var isLoaded = false

    private suspend fun ensureLoaded() {
        if (isLoaded) return
        val loaded = context.dataStore.data.first()[Keys.connections]
            ?.let { stored ->
                try {
                    json.decodeFromString(listSerializer, stored)
                } catch (e: Exception) {
                    // An undecodable list loads as empty, and the next persist overwrites it.
                    emptyList()
                }
            }
            ?: emptyList()
        // Move any token still stored in plaintext DataStore into the secure store,
        // then hydrate the in-memory cache from secure storage. If anything was moved,
        // the list is saved again right away without the tokens.
        var migrated = false
        loaded.forEach { connection ->
            val legacyToken = connection.rememberedToken ?: return@forEach
            try {
                // Existing secure entries win, so a stale plaintext token never overwrites a newer
                // one already in the secure store.
                if (secureTokenStore.read(connection.id) == null) {
                    secureTokenStore.write(connection.id, legacyToken)
                }
            } catch (e: Exception) {
                // A failed secure write leaves this connection unmarked, so it alone does not
                // trigger the rewrite below.
                return@forEach
            }
            migrated = true
        }
        // Remembered tokens in the cache come only from the secure store; a failed read shows the
        // connection as having none.
        cachedConnections = loaded.map { connection ->
            val token = try {
                secureTokenStore.read(connection.id)
            } catch (e: Exception) {
                null
            }
            connection.copy(rememberedToken = token)
        }
        // Marked loaded before the rewrite, so a failing persist still leaves this cache in use
        // instead of reloading.
        isLoaded = true
        if (migrated) {
            try {
                persist()
            } catch (e: Exception) {
                // Scrubbing is retried on the next save.
            }
        }
    }

    private suspend fun persist() {
        // Keep tokens out of DataStore.
        val stripped = cachedConnections.map { it.copy(rememberedToken = null) }
        context.dataStore.edit { it[Keys.connections] = json.encodeToString(listSerializer, stripped) }
    }

    suspend fun upsertConnection(serverUrl: String, host: String, port: String): SavedConnection {
        ensureLoaded()
        // Connections are matched by host and port, so the same server saved twice reuses one row
        // and id.
        val existing = cachedConnections.firstOrNull { it.host == host && it.port == port }
        val connection = existing?.copy(label = serverUrl)
            ?: SavedConnection(label = serverUrl, host = host, port = port)
        cachedConnections = if (existing != null) {
            // Replaced by id, keeping the row's position in the list.
            cachedConnections.map { if (it.id == connection.id) connection else it }
        } else {
            cachedConnections + connection
        }
        persist()
        return connection
    }

    suspend fun updateConnection(id: String, serverUrl: String, host: String, port: String) {
        ensureLoaded()
        cachedConnections = cachedConnections.map {
            if (it.id == id) it.copy(label = serverUrl, host = host, port = port) else it
        }
        persist()
    }

    suspend fun removeConnection(id: String) {
        ensureLoaded()
        cachedConnections = cachedConnections.filterNot { it.id == id }
        // The list is saved first, so removal sticks even if clearing the secure token fails.
        persist()
        try {
            secureTokenStore.clear(id)
        } catch (e: Exception) {
        }
        if (activeConnectionId == id) {
            activeConnectionId = null
            activeToken = null
        }
    }

    /**
     * Sign in with [token]. The token is held as the active credential and is
     * persisted (together with its username label) only when [remember] is set.
     */
    suspend fun signIn(connectionId: String, token: String, username: String, remember: Boolean) {
        ensureLoaded()
        cachedConnections = cachedConnections.map {
            if (it.id == connectionId) {
                it.copy(
                    rememberedUsername = if (remember) username else null,
                    rememberedToken = if (remember) token else null,
                )
            } else {
                it
            }
        }
        try {
            if (remember) {
                secureTokenStore.write(connectionId, token)
            } else {
                secureTokenStore.clear(connectionId)
            }
        } catch (e: Exception) {
        }
        persist()
        // The active credential is set only after persist returns, so a failed save leaves the
        // caller signed out.
        activeConnectionId = connectionId
        activeToken = token
    }

    /**
     * Silent session restore: make the remembered token of [connectionId] the active
     * credential. Does nothing if there is no remembered token.
     */
    suspend fun signInWithRememberedToken(connectionId: String) {
        ensureLoaded()
        // Unknown id or no remembered token returns without touching the current credential.
        val remembered = cachedConnections.firstOrNull { it.id == connectionId }?.rememberedToken ?: return
        activeConnectionId = connectionId
        activeToken = remembered
    }

    /** Clear the active token, keep the saved row. */
    fun signOut() {
        activeConnectionId = null
        activeToken = null
    }

    /**
     * Drop the remembered token of the active connection and the active credential
     * together, then persist the scrubbed list so a relaunch cannot silently restore
     * the expired session.
     */
    suspend fun signOutDueToExpiredSession() {
        ensureLoaded()
        val expiredId = activeConnectionId
        // With no active connection there is no token to scrub, so nothing is persisted.
        if (expiredId == null) {
            activeConnectionId = null
            activeToken = null
            return
        }
        cachedConnections = cachedConnections.map {
            if (it.id == expiredId) it.copy(rememberedToken = null) else it
        }
        try {
            secureTokenStore.clear(expiredId)
        } catch (e: Exception) {
        }
        // Saved before clearing the active credential; if this throws, the session stays active.
        persist()
        activeConnectionId = null
        activeToken = null
    }

    suspend fun resetAll() {
        cachedConnections = emptyList()
        activeConnectionId = null
        activeToken = null
        // Marked loaded so later calls use the empty cache instead of reading DataStore again.
        isLoaded = true
        context.dataStore.edit { it.clear() }
        // Runs only after DataStore is cleared; if that clear throws, secure tokens remain.
        try {
            secureTokenStore.clearAll()
        } catch (e: Exception) {
        }
    }

    private object Keys {
        val connections = stringPreferencesKey("connections")
    }
}
