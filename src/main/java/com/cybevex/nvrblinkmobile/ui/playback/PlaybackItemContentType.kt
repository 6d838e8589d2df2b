package com.cybevex.nvrblinkmobile.ui.playback

/**
 * Maps a list index to the content type of the item at that index.
 */
class PlaybackItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
