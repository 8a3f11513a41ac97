/*
 * Holds one partner document's open debt, with its amount, dates and days until due, plus getters
 * for display.
 */
package com.lanlavo.fastai.ui.reports

data class UnpaidDebtRow(
    val partnerId: Int,
    val partnerName: String,
    val printName: String = "",
    val objectId: Int = 0,
    val objectName: String = "",
    val operationType: Int,
    val documentNumber: Int,
    val openAmount: Double,
    val date: String,
    val endDate: String,
    val daysUntilDue: Int?,
) {
    /**
     * Recomputed on every read, so documentNumber 42 yields the operationType label followed by "
     * #42".
     */
    val orderNumberDisplay: String get() = "${operationTypeLabel(operationType)} #$documentNumber"
    val orderDate: String get() = date
}
