/*
 * Maps a list index to the content type that contentTypeAt gives for that untyped item.
 */
package com.lanlavo.fastai.ui.reports

class SettlementContentTypeAt(
    private val contentTypeAt: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentTypeAt(items[index])
}
