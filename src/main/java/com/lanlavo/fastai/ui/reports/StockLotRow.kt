/*
 * Holds one stock lot: its quantity, end date, and optional serial number and production date.
 */
package com.lanlavo.fastai.ui.reports

data class StockLotRow(
    val lot: String,
    val lotId: Int,
    val quantity: Double,
    val endDate: String,
    val serialNumber: String = "",
    val productionDate: String = ""
)
