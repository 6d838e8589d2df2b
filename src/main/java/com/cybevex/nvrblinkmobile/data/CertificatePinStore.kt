/*
 * Stores one certificate fingerprint string per host in private shared preferences, under a
 * versioned key built from the host name.
 */
package com.cybevex.nvrblinkmobile.data

import android.content.Context
import android.content.SharedPreferences

class CertificatePinStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("certificate_pins", Context.MODE_PRIVATE)

    /**
     * Returns null when the host has no stored pin.
     */
    fun pinFor(host: String): String? = prefs.getString(key(host), null)

    /**
     * Replaces any earlier pin for the same host, and apply() writes it in the background.
     */
    fun pin(host: String, fingerprint: String) {
        prefs.edit().putString(key(host), fingerprint).apply()
    }

    private fun key(host: String) = "pin_v2_$host"
}
