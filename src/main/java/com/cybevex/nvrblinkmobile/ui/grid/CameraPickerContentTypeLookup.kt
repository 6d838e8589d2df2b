/*
 * Maps a list index to the content type of the camera at that position.
 */
package com.cybevex.nvrblinkmobile.ui.grid

import com.cybevex.nvrblinkmobile.data.CameraDto

/** `LazyColumn` `contentType` for an index. */
internal class CameraPickerContentTypeLookup(
    private val items: List<CameraDto>,
    private val contentType: (CameraDto) -> Any?,
) : (Int) -> Any? {
    /**
     * An index outside the list throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
