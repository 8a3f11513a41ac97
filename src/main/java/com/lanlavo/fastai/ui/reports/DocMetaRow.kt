/*
 * Immutable report row for one document, with its dates and times kept as plain strings; as a data
 * class, equality and copy cover all twelve fields.
 */
package com.lanlavo.fastai.ui.reports

data class DocMetaRow(
    val operationType: Int,
    val documentNumber: Int,
    val partnerId: Int,
    val partnerName: String,
    val userRealTime: String,
    val documentDate: String,
    val documentTotal: Double,
    val openAmount: Double,
    val hasInvoice: Boolean,
    val invoiceNumber: String,
    val relatedInvoiceNumber: String,
    val hasFiscalBon: Boolean
)
