/*
 * Holds one settlement entry: document type and number, partner, amount, payment type and method.
 */
package com.lanlavo.fastai.ui.reports

data class SettlementRow(
    val id: Int,
    val operationType: Int,
    val documentNumber: Int,
    val partnerName: String,
    val amount: Double,
    val paymentTypeName: String,
    val paymentMethod: Int,
    val userRealTime: String
)
