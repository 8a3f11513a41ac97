/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.lanlavo.fastai.ui.delivery

class PickContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside the list throws before the function is called.
        return contentType(items[index])
    }
}
