/*
 * Maps a list index to the key of the group there.
 */
package com.ralvevik.client.ui.export

class ItemKeyFunction(
    private val key: (ExportGroup) -> String,
    private val items: List<ExportGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
