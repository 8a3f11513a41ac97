/*
 * Holds one stocked good with its quantity, measure, unit price and stock value.
 */
package com.lanlavo.fastai.ui.reports

data class StockRow(
    val goodId: Int,
    val code: String,
    val name: String,
    val quantity: Double,
    val measure: String,
    val unitPrice: Double,
    val stockValue: Double
)
