/*
 * Wraps one row as a no-argument callback that reports the row's operation type, document number
 * and invoice number.
 */
package com.lanlavo.fastai.ui.reports

internal class DocumentMetaOpenAction(
    private val onOpenDoc: (Int, Int, String) -> Unit,
    private val row: DocMetaRow
) : () -> Unit {
    override fun invoke() {
        // The invoice number passes through sanitizeApiString before it reaches onOpenDoc.
        onOpenDoc(row.operationType, row.documentNumber, sanitizeApiString(row.invoiceNumber))
    }
}
