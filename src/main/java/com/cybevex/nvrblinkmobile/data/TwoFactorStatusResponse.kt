package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/** Whether two-factor authentication is on for the signed-in account. */
@Serializable
data class TwoFactorStatusResponse(val enabled: Boolean)
