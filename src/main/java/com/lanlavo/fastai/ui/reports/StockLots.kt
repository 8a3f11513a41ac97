/*
 * Returns the stock lots for one good in one object from the API client.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

internal fun ReportsViewModel.loadStockLots(oid: Int, goodId: Int): List<StockLotRow> {
    val api = ManagerApiClient(settings)
    return api.stockLots(oid, goodId)
}
