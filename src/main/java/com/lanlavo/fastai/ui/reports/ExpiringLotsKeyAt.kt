/*
 * Maps a list index to the key that keyAt builds from both the index and the group at it.
 */
package com.lanlavo.fastai.ui.reports

class ExpiringLotsKeyAt(
    private val keyAt: (Int, ExpiringLotsItemGroup) -> Any,
    private val items: List<ExpiringLotsItemGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int) = keyAt(index, items[index])
}
