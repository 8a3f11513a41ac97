/*
 * Turns an item-based key lambda into an index-based one; an index outside items throws.
 */
package com.lanlavo.fastai.ui.delivery

class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
