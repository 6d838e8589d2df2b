/*
 * Holds the navigation route patterns and builds concrete playback routes.
 */
package com.cybevex.nvrblinkmobile.ui

import java.net.URLEncoder

object Routes {
    const val Cameras = "cameras"
    /**
     * The brace segments are placeholders that playback(id, name) fills in.
     */
    const val Playback = "playback/{cameraId}/{cameraName}"
    const val Grid = "grid"
    const val Settings = "settings"
    const val About = "about"
    const val TwoFactor = "two-factor"

    fun playback(id: Int, name: String): String {
        // Encoding keeps a name with slashes or spaces in one path segment; for example, "Front
        // Door" becomes "Front+Door".
        val encodedName = URLEncoder.encode(name, Charsets.UTF_8.name())
        return "playback/$id/$encodedName"
    }
}
