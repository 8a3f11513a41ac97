/*
 * Maps a list index to the key that keyAt derives from that row.
 */
package com.lanlavo.fastai.ui.reports

class DocumentMetaKeyAt(
    private val keyAt: (DocMetaRow) -> Any?,
    private val items: List<DocMetaRow>
) : (Int) -> Any? {
    override fun invoke(index: Int) = keyAt(items[index])
}
