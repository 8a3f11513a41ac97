/*
 * Maps a list index to a key by applying the given key function to items[index].
 */
package com.lanlavo.fastai.ui.delivery

class PickKeyLookup(private val key: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
