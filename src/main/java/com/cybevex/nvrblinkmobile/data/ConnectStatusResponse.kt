/*
 * Decodes a connect-status reply in which only status is required; token, expiry, host, port and
 * key pin fall back to null when their JSON keys are absent.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectStatusResponse(
    val status: String,
    val token: String? = null,
    @SerialName("expires_in_seconds") val expiresInSeconds: Int? = null,
    val host: String? = null,
    val port: Int? = null,
    @SerialName("public_key_pin") val publicKeyPin: String? = null,
)
