/*
 * Fetches sale document headers of the given kind for a date range, limited to the current object
 * when one is set, and maps them with partner names into meta rows.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

suspend fun ReportsViewModel.documentMetaRows(metaKind: String, dateFrom: String, dateTo: String): List<DocMetaRow> {
    val client = ManagerApiClient(settings)
    val rows = client.saleDocumentsMeta(
        kind = metaKind,
        objectId = objectIdOrNull(),
        dateFrom = dateFrom,
        dateTo = dateTo,
    )
    val partners = client.partnerNamesIfNeeded(rows)
    return rows.toDocMetaRows(partners)
}
