package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/** The JSON body of a failed login. */
@Serializable
data class LoginErrorResponse(
  val message: String? = null,
  val attemptsRemaining: Int? = null,
)
