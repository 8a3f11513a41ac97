/*
 * Turns a partner search response into settlement partner options. It asks the manager API for
 * partners matching the query and walks the "items" array. It keeps only rows with a positive id
 * and at least one of company, company2 or bulstat. Each text field is read from several
 * alternative key spellings, and the loop checks for cancellation on every row.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.optIntAny
import org.json.JSONArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.fetchSettlementPartnerOptions(model: ReportsViewModel, q: String): List<SettlementPartnerOption> {
    val c = ManagerApiClient(model.settings)
    val data = c.partners(q, 80)
    // A missing "items" array is treated as empty, so the result is an empty list.
    val list = data.optJSONArray("items") ?: JSONArray()
    return buildList {
        for (i in 0 until list.length()) {
            ensureActive()
            val p = list.optJSONObject(i) ?: continue
            val id = p.optIntAny("id", "partner_id", "partnerId", "ID")
            if (id <= 0) continue
            // The first trimmed, non-blank value among the keys wins, and the literal text "null"
            // counts as absent; a row with company "null" and name "Acme" gets "Acme".
            val company = listOf("company", "Company", "name")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            val company2 = listOf("company2", "Company2")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            val bulstat = listOf("bulstat", "Bulstat")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            val taxNo = listOf("tax_no", "taxNo", "TaxNo")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            val code = listOf("code", "Code")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            val city = listOf("city", "City")
                .map { p.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" }
                .orEmpty()
            // A row that has only taxNo, code or city is dropped.
            if (company.isNotBlank() || company2.isNotBlank() || bulstat.isNotBlank()) {
                add(SettlementPartnerOption(id, company, company2, bulstat, taxNo, code, city))
            }
        }
    }
}
