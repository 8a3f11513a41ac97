/*
 * Maps a list index to the content type that contentTypeAt gives for that row; an index outside
 * the list throws.
 */
package com.lanlavo.fastai.ui.reports

class DocumentMetaContentTypeAt(
    private val contentTypeAt: (DocMetaRow) -> Any?,
    private val items: List<DocMetaRow>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentTypeAt(items[index])
}
