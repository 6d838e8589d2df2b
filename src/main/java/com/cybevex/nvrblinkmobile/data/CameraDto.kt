/*
 * A serializable camera record with a numeric id and a name.
 */
package com.cybevex.nvrblinkmobile.data

import kotlinx.serialization.Serializable

@Serializable
data class CameraDto(val id: Int, val name: String)
