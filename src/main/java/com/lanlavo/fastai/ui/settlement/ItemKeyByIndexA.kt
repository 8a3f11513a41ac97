/*
 * Turns an index into a key by applying the key function to that item.
 */
package com.lanlavo.fastai.ui.settlement

class ItemKeyByIndexA<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.elementAt(index = index))
    }
}
