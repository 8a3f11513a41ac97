/*
 * Fetches the settlements report for the selected object between from and to, converting it with
 * names from partnerNamesIfNeeded.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

internal fun ReportsViewModel.loadSettlementRows(from: String, to: String): List<SettlementRow> {
    val api = ManagerApiClient(settings)
    val report = api.settlementsReport(objectIdOrNull(), from, to)
    return report.toSettlementRows(api.partnerNamesIfNeeded(report))
}
