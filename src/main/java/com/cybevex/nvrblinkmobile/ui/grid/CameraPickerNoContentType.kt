package com.cybevex.nvrblinkmobile.ui.grid

/**
 * Default `LazyColumn` `contentType` factory: every item gets a null content type.
 */
internal object CameraPickerNoContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
