/*
 * Maps a list index to the key that the given function derives from that unpaid-debt row.
 */
package com.lanlavo.fastai.ui.reports

internal class UnpaidDebtsKey(
    private val key: (UnpaidDebtRow) -> Any?,
    private val items: List<UnpaidDebtRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
