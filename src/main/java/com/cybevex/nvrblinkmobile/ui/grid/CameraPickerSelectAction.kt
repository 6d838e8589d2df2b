package com.cybevex.nvrblinkmobile.ui.grid

import com.cybevex.nvrblinkmobile.data.CameraDto

/**
 * Click action for one camera picker row; hands its [camera] to [onSelect].
 */
internal class CameraPickerSelectAction(
    private val camera: CameraDto,
    private val onSelect: (CameraDto) -> Unit,
) : () -> Unit {
    /**
     * Lets this object serve directly as a `() -> Unit` click handler; both entry points do the
     * same thing.
     */
    override fun invoke() {
        select()
    }

    fun select() {
        onSelect(camera)
    }
}
