/*
 * Gathers open settlement debts of one partner across the selected object, or every warehouse with
 * a positive id, and signs each amount by its operation type. Rows whose signed balance is 0.01 or
 * less in size are dropped, and the rest are sorted by warehouse name, partner label and document
 * number.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import kotlin.math.abs

internal fun ReportsViewModel.loadSettlementDebtRows(
    partnerIds: Set<Int>,
    key: String
): List<UnpaidDebtRow> {
    val api = ManagerApiClient(settings)
    val directory = api.partnerDirectory()
    var ids = partnerIds
    // Without ids, partners whose print name, company or fixed fallback label equals key are
    // collected; if none match, ids stays empty and rows are matched by label below.
    if (ids.isEmpty()) {
        ids = directory.entries
            .filter { (_, partner) ->
                (partner.printName.ifBlank { partner.company }.ifBlank { "Партньор" }) == key
            }
            .map { it.key }
            .toSet()
    }
    val oid = objectIdOrNull()
    val warehouseIds = if (oid != null) listOf(oid) else warehouses.map { it.id }.filter { it > 0 }
    if (warehouseIds.isEmpty()) return emptyList()

    val rows = mutableListOf<UnpaidDebtRow>()
    for (warehouseId in warehouseIds) {
        val warehouseName = warehouses.firstOrNull { it.id == warehouseId }?.name.orEmpty()
        val debts = api.openDebts(warehouseId).toUnpaidRows(
            directory = directory,
            objectId = warehouseId,
            objectName = warehouseName
        )
        val filtered = debts.filter { row ->
            if (!isSettlementDebtOperation(row.operationType)) return@filter false
            // This label's fallback includes the partner id, unlike the directory match above, so
            // the two paths can disagree.
            if (ids.isNotEmpty()) row.partnerId in ids
            else row.printName.ifBlank { row.partnerName }.ifBlank { "Партньор #${row.partnerId}" } == key
        }
        rows += filtered.map { row ->
            row.copy(openAmount = settlementSignedAmount(row.operationType, row.openAmount))
        }.filter { row -> abs(row.openAmount) > 0.01 }
    }
    return rows.sortedWith(
        compareBy<UnpaidDebtRow> { it.objectName.lowercase() }
            .thenBy { it.printName.ifBlank { it.partnerName }.lowercase() }
            .thenBy { it.documentNumber }
    )
}
