/*
 * Holds one document line as immutable values: document number, numeric operation type, item
 * identity, partner and object, quantity with measure, price figures, and lot, expiry and storage
 * details.
 */
package com.lanlavo.fastai.ui.reports

data class LineRow(
    val documentNumber: Int,
    val operationType: Int,
    val date: String,
    val userRealTime: String,
    val itemCode: String,
    val itemName: String,
    val barcode: String,
    val partnerName: String,
    val objectName: String,
    val note: String,
    val qtty: Double,
    val measure: String,
    val price: Double,
    val value: Double,
    val discount: Double,
    val vatRate: Double,
    val lot: String,
    val endDate: String,
    val lotProductionDate: String,
    val serialNumber: String,
    val storageLocation: String
)
