/*
 * Builds a plain-text recapitulation for a date range and the current object, with one line per
 * document kind giving its count and euro sum, followed by income, expenses, cash on hand and
 * stock value.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient

suspend fun ReportsViewModel.recapitulationText(dateFrom: String, dateTo: String): String {
    val d = ManagerApiClient(settings).recapitulation(
        objectId = objectIdOrNull(),
        dateFrom = dateFrom,
        dateTo = dateTo,
    )
    val sb = StringBuilder()
    // Each line reads its count and sum by key, so a missing key gives 0 from optInt and NaN from
    // optDouble, and that NaN goes to formatEuro as is.
    fun line(label: String, keyCount: String, keySum: String) {
        sb.append("$label: ${d.optInt(keyCount)} бр. / ${formatEuro(d.optDouble(keySum))}\n")
    }
    line("Продажби", "sales_count", "sales_sum")
    line("Фактури издадени", "invoices_issued_count", "invoices_issued_sum")
    line("Доставки", "deliveries_count", "deliveries_sum")
    line("Фактури получени", "invoices_received_count", "invoices_received_sum")
    line("Сторно", "storno_count", "storno_sum")
    line("Кредитни", "credit_notes_count", "credit_notes_sum")
    line("Рекламации", "reclamation_count", "reclamation_sum")
    sb.append("Приходи: ${formatEuro(d.optDouble("income_sum"))}\n")
    sb.append("Разходи: ${formatEuro(d.optDouble("expense_sum"))}\n")
    sb.append("В каса: ${formatEuro(d.optDouble("cash_on_hand"))}\n")
    sb.append("Стойност наличност: ${formatEuro(d.optDouble("stock_value"))}\n")
    return sb.toString()
}
