package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/** The JSON body of a login: `{"username": …, "password": …}`. */
@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
)
