/*
 * Maps a list index to the key of the camera at that position.
 */
package com.cybevex.nvrblinkmobile.ui.grid

import com.cybevex.nvrblinkmobile.data.CameraDto

/** `LazyColumn` `key` for an index. */
internal class CameraPickerKeyLookup(
    private val items: List<CameraDto>,
    private val key: (CameraDto) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
