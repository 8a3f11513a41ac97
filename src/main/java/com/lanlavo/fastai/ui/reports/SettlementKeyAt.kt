/*
 * Maps a list index to the key that keyAt derives from that untyped item.
 */
package com.lanlavo.fastai.ui.reports

class SettlementKeyAt(
    private val keyAt: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = keyAt(items[index])
}
