/*
 * Maps a list index to the key that keyAt builds from the index and the row at it.
 */
package com.lanlavo.fastai.ui.reports

class JournalKeyAt(
    private val keyAt: (Int, JournalRow) -> Any,
    private val items: List<JournalRow>
) : (Int) -> Any? {
    override fun invoke(index: Int) = keyAt(index, items[index])
}
