/*
 * Fetches the operation rows of one document, chosen by operation type and document number, then
 * resolves partner names for them and turns both into line rows.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

suspend fun ReportsViewModel.documentLineRows(operationType: Int, documentNumber: Int): List<LineRow> {
    val client = ManagerApiClient(settings)
    val rows = client.operations(
        operationType = operationType,
        objectId = null,
        partnerId = null,
        userId = null,
        documentNumber = documentNumber,
    )
    val partners = client.partnerNamesIfNeeded(rows)
    return rows.toLineRows(partners)
}
