/*
 * Loads the stock report and turns its JSON into StockRow values plus a total stock value. It
 * reads items, else rows, else an empty array, and each field falls back to an alternate key when
 * the first is blank or missing.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import org.json.JSONArray

internal fun ReportsViewModel.loadStockParsed(
    oid: Int?,
    search: String
): Pair<List<StockRow>, Double> {
    val api = ManagerApiClient(settings)
    val response = api.stockReport(oid, search)
    val items = response.optJSONArray("items")
        ?: response.optJSONArray("rows") ?: JSONArray()
    val rows = (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        StockRow(
            goodId = o.optInt("good_id"),
            code = o.optString("code").ifBlank { o.optString("barcode1") },
            name = o.optString("name").ifBlank { o.optString("item_name") },
            quantity = o.optDouble("quantity", o.optDouble("qtty", 0.0)),
            measure = o.optString("measure1").ifBlank { o.optString("measure") },
            unitPrice = o.optDouble("unit_price", 0.0),
            stockValue = o.optDouble("stock_value", 0.0)
        )
    }
    // A total_value from the response wins; only when it is missing is the total the sum of row
    // values, e.g. rows of 10.0 and 2.5 give 12.5.
    val total = response.optDouble("total_value", rows.sumOf { it.stockValue })
    return rows to total
}
