package com.cybevex.nvrblinkmobile.ui.playback

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.cybevex.nvrblinkmobile.data.ClipDto

/**
 * Click action for one clip card in selection mode; toggles the clip's id in [selectedIds].
 */
internal class PlaybackItemClickAction(
    private val clip: ClipDto,
    private val selectedIds: SnapshotStateList<String>,
) : () -> Unit {
    /**
     * Lets this object serve directly as a `() -> Unit` click handler; both entry points do the
     * same thing.
     */
    override fun invoke() {
        toggle()
    }

    fun toggle() {
        val id = clip.id.toString()
        if (!selectedIds.remove(id)) selectedIds.add(id)
    }
}
