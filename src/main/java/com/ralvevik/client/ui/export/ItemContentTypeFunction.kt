/*
 * Maps a list index to the content type computed for that group.
 */
package com.ralvevik.client.ui.export

class ItemContentTypeFunction(
    private val contentType: (ExportGroup) -> Nothing?,
    private val items: List<ExportGroup>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
