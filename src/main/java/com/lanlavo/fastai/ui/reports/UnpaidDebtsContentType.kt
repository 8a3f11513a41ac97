/*
 * Maps a list index to whatever content type the given function assigns to that unpaid-debt row.
 */
package com.lanlavo.fastai.ui.reports

internal class UnpaidDebtsContentType(
    private val contentType: (UnpaidDebtRow) -> Any?,
    private val items: List<UnpaidDebtRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
