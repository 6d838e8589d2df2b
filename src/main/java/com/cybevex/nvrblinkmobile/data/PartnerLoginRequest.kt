/*
 * Serializable pair of email and password strings, both required, with no default values.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

@Serializable
data class PartnerLoginRequest(
    val email: String,
    val password: String,
)
