/*
 * Runs one partner search on the IO dispatcher and publishes the ranked results to the view model.
 * A sequence number lets a newer search discard this one's results, errors and flag updates.
 */
package com.lanlavo.fastai.ui.reports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.searchSettlementPartners(model: ReportsViewModel, seq: Int, q: String) {
    try {
        val list = withContext(Dispatchers.IO) { fetchSettlementPartnerOptions(model, q) }
        ensureActive()
        if (seq != model.settlementSearchSeq) return
        model.settlementPartners = rankSettlementPartners(list, q)
    } catch (e: Exception) {
        if (seq != model.settlementSearchSeq) return
        if (e is CancellationException) throw e
        model.error = e.message
        model.settlementPartners = emptyList()
    } finally {
        // Only the current search clears the busy flag and marks the results ready.
        if (seq == model.settlementSearchSeq) {
            model.settlementSearchBusy = false
            model.settlementPartnersReady = true
        }
    }
}
