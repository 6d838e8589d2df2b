package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/** The base32 TOTP secret the server provisioned for this account. */
@Serializable
data class TwoFactorProvisionResponse(val secret: String)
