/*
 * Maps a list index to the key that the given function derives from that stock row.
 */
package com.lanlavo.fastai.ui.reports

internal class StockTableKey(
    private val key: (StockRow) -> Any?,
    private val items: List<StockRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
