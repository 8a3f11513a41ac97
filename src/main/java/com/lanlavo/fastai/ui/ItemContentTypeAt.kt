/*
 * Adapts a per-item content type function to a per-index one over a fixed list.
 */
package com.lanlavo.fastai.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
