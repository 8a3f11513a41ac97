/*
 * Wraps another debt-row comparator and breaks only its ties by comparing document numbers.
 */
package com.lanlavo.fastai.ui.reports

class ThenByDocumentNumberComparator(private val prev: Comparator<UnpaidDebtRow>) : Comparator<UnpaidDebtRow> {
    override fun compare(a: UnpaidDebtRow, b: UnpaidDebtRow): Int {
        val p = prev.compare(a, b)
        if (p != 0) return p
        return compareValues(a.documentNumber, b.documentNumber)
    }
}
