/*
 * Engineer record decoded from JSON with snake_case keys; no field has a default, so any missing
 * key fails decoding.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineerDto(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val email: String,
    @SerialName("must_change_password") val mustChangePassword: Boolean,
)
