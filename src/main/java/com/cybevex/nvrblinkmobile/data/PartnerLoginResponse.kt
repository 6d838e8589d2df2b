/*
 * Decoded reply pairing an access_token string with an EngineerDto; SerialName maps the snake_case
 * key onto accessToken.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartnerLoginResponse(
    @SerialName("access_token")
    val accessToken: String,
    val engineer: EngineerDto,
)
