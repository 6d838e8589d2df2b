/*
 * Serializable record of a saved server connection. When no id is given, each new instance gets a
 * fresh random UUID.
 */
package com.cybevex.nvrblinkmobile.data

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class SavedConnection(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val host: String,
    val port: String,
    val rememberedUsername: String? = null,
    val rememberedToken: String? = null,
) {
    val serverUrl: String get() = "https://$host:$port"
    /**
     * Remembered only when both the username and the token are present.
     */
    val isRemembered: Boolean get() = rememberedUsername != null && rememberedToken != null
}
