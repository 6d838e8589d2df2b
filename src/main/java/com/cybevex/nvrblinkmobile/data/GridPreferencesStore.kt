/*
 * Keeps a grid layout size and nullable per-cell ints for each connection id in the grid_view
 * DataStore. Each read takes one snapshot with first(). The assignments are stored as a JSON
 * string and resized to the requested layout when read.
 */
package com.cybevex.nvrblinkmobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Persists the grid layout and the per-cell assignments for each connection. */
class GridPreferencesStore(private val context: Context) {
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Assignments are encoded as a JSON array with null for empty cells, for example [3,null,7].
   */
  private val assignmentsSerializer = ListSerializer(Int.serializer().nullable)

  private fun layoutKey(connectionId: String) = intPreferencesKey("grid_layout_$connectionId")
  private fun assignmentsKey(connectionId: String) =
    stringPreferencesKey("grid_assignments_$connectionId")

  /**
   * Falls back to 4 when no layout has been saved for this connection.
   */
  suspend fun currentLayout(connectionId: String): Int =
    context.gridDataStore.data.first()[layoutKey(connectionId)] ?: 4

  /** Assignments for [layout] cells. Missing, unreadable or short data pads with nulls. */
  suspend fun currentAssignments(connectionId: String, layout: Int): List<Int?> {
    val raw = context.gridDataStore.data.first()[assignmentsKey(connectionId)] ?: return List(layout) { null }
    // The saved list is padded or cut to the layout size: saved [1,2] with layout 4 gives
    // [1,2,null,null]. If the JSON cannot be decoded, the result is all nulls.
    return runCatching { json.decodeFromString(assignmentsSerializer, raw) }
      .map { saved -> List(layout) { saved.getOrNull(it) } }
      .getOrDefault(List(layout) { null })
  }

  suspend fun save(connectionId: String, layout: Int, assignments: List<Int?>) {
    // Both keys are written in one edit, so the layout and its assignments are saved together.
    context.gridDataStore.edit {
      it[layoutKey(connectionId)] = layout
      it[assignmentsKey(connectionId)] = json.encodeToString(assignmentsSerializer, assignments)
    }
  }
}
