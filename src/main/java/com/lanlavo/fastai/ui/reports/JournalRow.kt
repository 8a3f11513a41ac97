/*
 * Holds one invoice journal entry as immutable values: invoice and document identifiers, partner
 * tax identifiers, payment type, the three amounts and all dates as strings.
 */
package com.lanlavo.fastai.ui.reports

data class JournalRow(
    val invoiceNumber: String,
    val invoiceDate: String,
    val docType: String,
    val partner: String,
    val bulstat: String,
    val taxNo: String,
    val paymentType: String,
    val sumWithoutVat: Double,
    val vat: Double,
    val sumWithVat: Double,
    val objectName: String,
    val documentDate: String,
    val documentNumber: String
)
