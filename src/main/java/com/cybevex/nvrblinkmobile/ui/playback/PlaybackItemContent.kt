/*
 * Builds one card of the playback list from the clip at a given index. It wires a click action
 * that edits the shared selected-ID list and passes the same selection, queue and queue-index
 * state down to the card body. The caller owns all of this state, so the card only reads and
 * writes it.
 */
package com.cybevex.nvrblinkmobile.ui.playback

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cybevex.nvrblinkmobile.data.ClipDto

/**
 * Renders one clip card of the playback list; the card is only clickable
 * while selection mode is on and the clip is available locally or in the cloud.
 */
class PlaybackItemContent(
    private val items: List<ClipDto>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<String>,
    private val playQueue: MutableState<List<String>>,
    private val queueIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from the same list the lazy list was built with; an out-of-range
        // index throws here.
        val clip = items[index]
        val isAvailable = clip.isAvailableLocally || clip.isInCloud
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
        // Reading selectionMode.value subscribes this composable, so toggling selection mode
        // re-enables or disables clicks on the next recomposition.
        val isInSelection = selectionMode.value && isAvailable
        // Keyed on clip, so recompositions caused by selection changes reuse the same action
        // object, and a new one is built only when this slot shows a different clip.
        val onClickCallback = remember(clip) {
            PlaybackItemClickAction(clip = clip, selectedIds = selectedIds)
        }
        val clickableModifier = cardModifier.clickable(
            enabled = isInSelection,
            onClick = onClickCallback,
        )
        // The body gets the same isAvailable value, so the card's clickability and its contents
        // agree on availability.
        Card(
            modifier = clickableModifier,
            content = {
                PlaybackItemBody(
                    clip = clip,
                    isAvailable = isAvailable,
                    selectedIds = selectedIds,
                    selectionMode = selectionMode,
                    playQueue = playQueue,
                    queueIndex = queueIndex,
                )
            },
        )
    }
}
