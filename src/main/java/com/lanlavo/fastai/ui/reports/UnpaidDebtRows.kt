/*
 * Loads open debts for one warehouse, or passes a null oid through to openDebts and tags rows with
 * object id 0 and an empty name.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

internal fun ReportsViewModel.loadUnpaidDebtRows(oid: Int?): List<UnpaidDebtRow> {
    val api = ManagerApiClient(settings)
    val directory = api.partnerDirectory()
    val warehouseName = warehouses.find { it.id == oid }?.name.orEmpty()
    return api.openDebts(oid).toUnpaidRows(
        directory = directory,
        objectId = oid ?: 0,
        objectName = warehouseName
    )
}
