package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

suspend fun ReportsViewModel.accountingJournalRows(operLabel: String): List<JournalRow> {
    val (from, to) = userRealTimeRange()
    val fromDay = from.take(10)
    // The end of userRealTimeRange is treated as exclusive, so the last included day is one before it.
    // take(10) keeps the yyyy-MM-dd part that LocalDate.parse expects.
    val toDay = LocalDate.parse(to.take(10)).minusDays(1).toString()
    val params = JSONObject()
        .put("opertype", operLabel)
        .put("obekt", "Не")
        .put("fdatata_from", fromDay)
        .put("fdatata_to", toDay)
        .put("sortiranepo", "1")
    // "Всички" and blank names add no warehouse filter.
    objectIdOrNull()?.let { oid ->
        warehouses.firstOrNull { it.id == oid }?.name?.let { name ->
            if (name.isNotBlank() && name != "Всички") params.put("imenaobekt", name)
        }
    }
    val client = ManagerApiClient(settings)
    val json = client.customReportJson("template_AccountigDoc", params, 1000)
    // Only an error without ok=true throws; missing rows give an empty list.
    if (json.has("error") && !json.optBoolean("ok")) {
        throw IllegalStateException(json.optString("error").ifBlank { "Грешка при дневника" })
    }
    val rows = json.optJSONArray("rows") ?: JSONArray()
    return rows.toJournalRows()
}
