/*
 * Orders unpaid debt rows by their date text, and a blank date counts as 9999-12-31 so it sorts
 * late.
 */
package com.lanlavo.fastai.ui.reports

class DebtDateComparator : Comparator<UnpaidDebtRow> {
    override fun compare(a: UnpaidDebtRow, b: UnpaidDebtRow): Int {
        val da = a.date.ifBlank { "9999-12-31" }
        val db = b.date.ifBlank { "9999-12-31" }
        return da.compareTo(db)
    }
}
