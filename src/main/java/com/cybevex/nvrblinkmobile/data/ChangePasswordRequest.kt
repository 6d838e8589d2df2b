/*
 * Holds a password change body, sent as JSON with the snake_case keys current_password and
 * new_password.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    @SerialName("current_password") val currentPassword: String,
    @SerialName("new_password") val newPassword: String,
)
