/*
 * Returns the content type of the item at a given index; out-of-range indexes throw.
 */
package com.lanlavo.fastai.ui.settlement

class ItemContentTypeByIndexA<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.elementAt(index = index))
    }
}
