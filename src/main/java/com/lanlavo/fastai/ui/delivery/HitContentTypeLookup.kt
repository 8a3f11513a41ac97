/*
 * Maps a list index to a content type by applying the given function to the item at that index.
 */
package com.lanlavo.fastai.ui.delivery

class HitContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // An index outside the list throws here before the function runs.
        return contentType(items[index])
    }
}
