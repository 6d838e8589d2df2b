package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/** A successful login: the bearer token for later calls. */
@Serializable
data class LoginResponse(val token: String)
