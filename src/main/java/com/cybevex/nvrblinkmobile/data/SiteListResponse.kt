package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

/**
 * List of sites together with the total count.
 */
@Serializable
data class SiteListResponse(
    val items: List<SiteDto>,
    val total: Int,
)
