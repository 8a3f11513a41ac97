/*
 * Maps a list index to the key that keyAt derives from that row.
 */
package com.lanlavo.fastai.ui.reports

class DocumentLinesKeyAt(
    private val keyAt: (LineRow) -> Any?,
    private val items: List<LineRow>
) : (Int) -> Any? {
    override fun invoke(index: Int) = keyAt(items[index])
}
