package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The id of a connect request, polled for its status afterwards. */
@Serializable
data class ConnectRequestResponse(
    @SerialName("request_id") val requestId: String,
)
