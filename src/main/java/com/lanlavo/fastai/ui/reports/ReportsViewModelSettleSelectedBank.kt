/*
 * Turns selected unpaid debt rows into bank-transfer settlement requests, one per partner and
 * object pair, each listing the rows' documents and the sum of their absolute open amounts.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Sends one bank-transfer settlement per partner/object pair whose open amounts add up to more than 0.01.
internal suspend fun ReportsViewModel.settleSelectedBankTransfers(selected: List<UnpaidDebtRow>, userId: Int) {
    val client = ManagerApiClient(settings)
    selected.groupBy { Pair(it.partnerId, it.objectId) }.forEach { (ids, rows) ->
        val partnerId = ids.first
        val objectId = ids.second
        // Groups without a positive partner id and a positive object id are skipped.
        if (partnerId <= 0 || objectId <= 0) return@forEach
        // Absolute values keep signs from cancelling: open amounts -30 and 50 give a total of 80.
        val total = rows.sumOf { kotlin.math.abs(it.openAmount) }
        if (total <= 0.01) return@forEach
        val docs = JSONArray(); rows.forEach { row -> docs.put(JSONObject().put("operation_type", row.operationType).put("document_number", row.documentNumber).put("amount", kotlin.math.abs(row.openAmount))) }
        // The date sent is today's local date as an ISO string.
        val body = JSONObject().put("partner_id", partnerId).put("object_id", objectId).put("user_id", userId).put("amount", total).put("payment_type", 2).put("documents", docs).put("date", LocalDate.now().toString()).put("transaction_number", "Плащане по сметка")
        client.settleBankTransfer(body)
    }
}
