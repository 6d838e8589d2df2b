/*
 * Serializable site record whose snake_case keys are mapped onto camelCase properties by
 * SerialName annotations.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * is_online may be absent or null, leaving isOnline null; the other three keys have no defaults
 * and must be present.
 */
@Serializable
data class SiteDto(
    @SerialName("site_id")
    val siteId: String,
    @SerialName("client_name")
    val clientName: String,
    @SerialName("site_name")
    val siteName: String,
    @SerialName("is_online")
    val isOnline: Boolean? = null,
)
