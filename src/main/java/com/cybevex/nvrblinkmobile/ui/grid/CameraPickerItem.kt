/*
 * Renders one camera as a full-width, padded, clickable text row, and a click passes that camera
 * to the caller's selection callback.
 */
package com.cybevex.nvrblinkmobile.ui.grid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cybevex.nvrblinkmobile.data.CameraDto

/** One row in the camera picker list. */
@Composable
fun CameraPickerItem(
    scope: LazyItemScope,
    index: Int,
    camera: CameraDto,
    onSelect: (CameraDto) -> Unit,
) {
    // Keyed on both onSelect and camera, so the cached click action is rebuilt when either changes
    // and never holds a stale pair.
    val select = remember(onSelect, camera) { CameraPickerSelectAction(camera, onSelect) }
    // Padding comes after clickable, so the 12dp vertical space lies inside the touch target.
    Text(
        text = camera.name,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = select)
            .padding(vertical = 12.dp),
    )
}
