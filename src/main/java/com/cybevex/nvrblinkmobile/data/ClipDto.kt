/*
 * A serializable clip record. When endTime, isAvailableLocally or isInCloud are missing, their
 * defaults are used.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ClipDto(
    val id: Int,
    val startTime: String,
    val endTime: String? = null,
    val triggerType: String,
    val fileSizeBytes: Long,
    val isAvailableLocally: Boolean = true,
    val isInCloud: Boolean = false
)
