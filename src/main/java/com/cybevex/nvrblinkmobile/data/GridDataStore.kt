/*
 * Declares the app-wide preferences DataStore named grid_view, created once per process.
 */
package com.cybevex.nvrblinkmobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.gridDataStore by preferencesDataStore(name = "grid_view")
