/*
 * Maps a list index to whatever content type the given function assigns to that stock row.
 */
package com.lanlavo.fastai.ui.reports

internal class StockTableContentType(
    private val contentType: (StockRow) -> Any?,
    private val items: List<StockRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
