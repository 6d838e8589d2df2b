/*
 * Declares the legacy "two_factor" preferences DataStore as a Context extension.
 */
package com.cybevex.nvrblinkmobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.twoFactorDataStore by preferencesDataStore(name = "two_factor")
