/*
 * Loads store lots through the proxy, optionally for one object, and turns them into line rows
 * that match the search text.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

suspend fun ReportsViewModel.expiringLotRows(oid: Int?, search: String): List<LineRow> {
    // With oid 7 the query becomes object_id=7&page_size=5000.
    val qs = (if (oid != null) "object_id=$oid&" else "") + "page_size=5000"
    val rows = parseArrayFlexible(ManagerApiClient(settings).call("GET", "/api/proxy/store?$qs", null))
    return rows.toStoreLotLines(search)
}
