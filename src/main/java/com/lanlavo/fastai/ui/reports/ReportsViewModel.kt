package com.lanlavo.fastai.ui.reports

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastai.data.AppSettings
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportsViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = AppSettings(app)

    var periodMode by mutableStateOf(ReportPeriodMode.TODAY)
        private set
    var periodFrom by mutableStateOf(LocalDate.now().minusDays(7))
        private set
    var periodTo by mutableStateOf(LocalDate.now())
        private set
    var warehouses by mutableStateOf<List<WarehouseOption>>(emptyList())
        private set
    var selectedObjectId by mutableStateOf(settings.reportObjectId)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var docRows by mutableStateOf<List<DocMetaRow>>(emptyList()); private set
    var lineRows by mutableStateOf<List<LineRow>>(emptyList()); private set
    var recapitulationText by mutableStateOf<String?>(null); private set
    var stockRows by mutableStateOf<List<StockRow>>(emptyList()); private set
    var stockTotalValue by mutableStateOf(0.0); private set
    var stockLotsByGoodId by mutableStateOf<Map<Int, List<StockLotRow>>>(emptyMap()); private set
    var stockLotsLoadingIds by mutableStateOf<Set<Int>>(emptySet()); private set
    var unpaidRows by mutableStateOf<List<UnpaidDebtRow>>(emptyList()); private set
    var settlementRows by mutableStateOf<List<SettlementRow>>(emptyList()); private set
    var settlementLines by mutableStateOf<List<String>>(emptyList()); private set
    var stockLines by mutableStateOf<List<String>>(emptyList()); private set
    var journalRows by mutableStateOf<List<JournalRow>>(emptyList()); private set
    /** Търсене за плащане — ≥2 символа. */
    var settlementPartners by mutableStateOf<List<SettlementPartnerOption>>(emptyList())
        private set
    /** false при старт на заявка за партньори. */
    var settlementPartnersReady by mutableStateOf(true)
        private set
    var settlementSearchBusy by mutableStateOf(false)
        private set
    var settleMessage by mutableStateOf<String?>(null)

    private var settlementSearchJob: Job? = null
    /** Нарастваща бройка на търсенията — по-старите резултати се пренебрегват. */
    private var settlementSearchSeq = 0

    init {
        refreshWarehouses()
    }

    fun updatePeriodMode(mode: ReportPeriodMode) {
        periodMode = mode
    }

    fun setPeriodDates(from: LocalDate, to: LocalDate) {
        periodFrom = from
        periodTo = to
        periodMode = ReportPeriodMode.PERIOD
    }

    fun selectObject(id: Int) {
        // Negative ids clamp to 0, which objectIdOrNull treats as no specific object.
        selectedObjectId = id.coerceAtLeast(0)
        settings.reportObjectId = selectedObjectId
    }

    fun refreshWarehouses() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { queryWarehouses() }
                warehouses = list
                // A stored object that no longer appears in the list resets the choice to 0,
                // meaning all objects.
                if (selectedObjectId != 0 && list.none { it.id == selectedObjectId }) {
                    selectObject(0)
                }
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    /**
     * 0 means all objects. Reports that need one object get null and refuse to load.
     */
    private fun objectIdOrNull(): Int? =
        if (selectedObjectId > 0) selectedObjectId else null

    /**
     * Settlements use this range, while document reports use documentDateRange. The two resolvers
     * are kept apart.
     */
    private fun urtRange(): Pair<String, String> {
        val (from, to) = resolveRange(periodMode, periodFrom, periodTo)
        return from to to
    }

    private fun documentDateRange(): Pair<String, String> =
        resolveDocumentDateRange(periodMode, periodFrom, periodTo)

    fun loadDocumentMeta(kind: ReportKind) {
        // Kinds without a meta kind return before the loading flag is set.
        val metaKind = kind.metaKind ?: return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val (from, to) = documentDateRange()
                val rows = withContext(Dispatchers.IO) {
                    queryDocMetaRows(metaKind, from, to)
                }
                docRows = rows
            } catch (e: Exception) {
                error = e.message
                docRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    fun loadDocumentLines(operationType: Int, documentNumber: Int) {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) {
                    queryDocumentLines(operationType, documentNumber)
                }
                lineRows = rows
            } catch (e: Exception) {
                error = e.message
                lineRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    fun loadRecapitulation() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val (from, to) = documentDateRange()
                val text = withContext(Dispatchers.IO) { queryRecapitulation(from, to) }
                recapitulationText = text
            } catch (e: Exception) {
                error = e.message
                recapitulationText = null
            } finally {
                loading = false
            }
        }
    }

    fun loadStock(search: String = "") {
        val oid = objectIdOrNull()
        // Stock needs one object, so all stock state is cleared rather than showing data from an
        // earlier object.
        if (oid == null) {
            error = "Изберете конкретен обект (не „Всички“) за наличност."
            stockRows = emptyList()
            stockLines = emptyList()
            stockTotalValue = 0.0
            stockLotsByGoodId = emptyMap()
            stockLotsLoadingIds = emptySet()
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val (rows, total) = withContext(Dispatchers.IO) { queryStock(oid, search) }
                stockRows = rows
                stockTotalValue = total
                // Cached lots belong to the previous object or search, so they are dropped on
                // every fresh stock load.
                stockLotsByGoodId = emptyMap()
                stockLotsLoadingIds = emptySet()
                stockLines = rows.map { r ->
                    "${r.code} | ${r.name} | ${formatQty(r.quantity)} ${r.measure} | ${formatEuro(r.stockValue)}"
                }
            } catch (e: Exception) {
                error = e.message
                stockRows = emptyList()
                stockLines = emptyList()
                stockTotalValue = 0.0
                stockLotsByGoodId = emptyMap()
                stockLotsLoadingIds = emptySet()
            } finally {
                loading = false
            }
        }
    }

    fun loadStockLots(goodId: Int) {
        val oid = objectIdOrNull() ?: return
        // A good is skipped if its lots are already cached, failures included, or a load is still
        // running. So a failed good is not retried until loadStock clears the cache.
        if (goodId <= 0 || stockLotsByGoodId.containsKey(goodId) || goodId in stockLotsLoadingIds) return
        // The id is marked as loading before the coroutine starts, so a second call in the same
        // frame hits the guard above.
        stockLotsLoadingIds = stockLotsLoadingIds + goodId
        viewModelScope.launch {
            try {
                val lots = withContext(Dispatchers.IO) { queryStockLots(oid, goodId) }
                stockLotsByGoodId = stockLotsByGoodId + (goodId to lots)
            } catch (_: Exception) {
                // A failure caches an empty list rather than an error, so the shared error text
                // and loading flag stay untouched.
                stockLotsByGoodId = stockLotsByGoodId + (goodId to emptyList())
            } finally {
                stockLotsLoadingIds = stockLotsLoadingIds - goodId
            }
        }
    }

    fun loadExpiringLots(search: String = "") {
        val oid = objectIdOrNull()
        if (oid == null) {
            error = "Изберете конкретен обект за изтичащ срок."
            lineRows = emptyList()
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { queryExpiringLots(oid, search) }
                lineRows = rows
            } catch (e: Exception) {
                error = e.message
                lineRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    fun loadAccountingJournal(kind: ReportKind) {
        // Only the two journal kinds load. Any other kind returns before touching the loading flag
        // or error.
        val operLabel = when (kind) {
            ReportKind.PURCHASE_JOURNAL -> "Дневник на Покупките"
            ReportKind.SALES_JOURNAL -> "Дневник на Продажбите"
            else -> return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { queryJournal(operLabel) }
                journalRows = rows
            } catch (e: Exception) {
                error = e.message
                journalRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    fun loadSettlementsReport() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val (from, to) = urtRange()
                val rows = withContext(Dispatchers.IO) { querySettlements(from, to) }
                settlementRows = rows
                settlementLines = rows.map { r ->
                    val op = operationTypeLabel(r.operationType)
                    val pm = paymentMethodLabel(r.paymentMethod, r.paymentTypeName)
                    "$op #${r.documentNumber} | ${r.partnerName} | ${formatMoney(r.amount)} | $pm | ${r.userRealTime}"
                }
            } catch (e: Exception) {
                error = e.message
                settlementRows = emptyList()
                settlementLines = emptyList()
            } finally {
                loading = false
            }
        }
    }

    fun loadUnpaidDebts() {
        val oid = objectIdOrNull()
        if (oid == null) {
            error = "Изберете конкретен обект за неплатени задължения."
            unpaidRows = emptyList()
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { queryUnpaidDebts(oid) }
                unpaidRows = rows
            } catch (e: Exception) {
                error = e.message
                unpaidRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    /** Живо търсене — отмяна на предишен job + по-нов seq cancel резултати. */
    fun searchSettlementPartners(query: String) {
        val q = query.trim()
        if (q.isEmpty()) {
            settlementSearchJob?.cancel()
            // The counter is bumped even though no new search starts, so a result from the
            // cancelled search counts as stale and cannot refill the cleared list.
            settlementSearchSeq++
            settlementPartners = emptyList()
            settlementSearchBusy = false
            settlementPartnersReady = true
            return
        }
        // One-character queries reset the search the same way an empty query does.
        if (q.length < 2) {
            settlementSearchJob?.cancel()
            settlementSearchSeq++
            settlementPartners = emptyList()
            settlementSearchBusy = false
            settlementPartnersReady = true
            return
        }
        settlementSearchJob?.cancel()
        // The job is tagged with its own number before launch. A search that finishes after a
        // newer one has started can be told apart from the latest by this number, since cancel may
        // not stop an IO call already under way.
        val mySeq = ++settlementSearchSeq
        settlementSearchBusy = true
        // Ready stays false until the launched search sets it again.
        settlementPartnersReady = false
        error = null
        settlementSearchJob = viewModelScope.launch {
            runSettlementPartnerSearch(mySeq, q)
        }
    }

    /**
     * This is the same reset as an empty query: cancel, bump the counter, and mark ready.
     */
    fun clearSettlementPartnerSearch() {
        settlementSearchJob?.cancel()
        settlementSearchSeq++
        settlementPartners = emptyList()
        settlementSearchBusy = false
        settlementPartnersReady = true
    }

    fun prepareSettlementScreen() {
        error = null
        settleMessage = null
        unpaidRows = emptyList()
        // Clearing the search also bumps the counter, so a partner search still running cannot
        // fill the fresh screen.
        clearSettlementPartnerSearch()
    }

    fun loadSettlementDebtsForClient(printName: String, partnerIds: Set<Int> = emptySet()) {
        val name = printName.trim()
        // With neither a name nor partner ids there is nothing to match, so the list is cleared
        // without a query.
        if (name.isEmpty() && partnerIds.isEmpty()) {
            unpaidRows = emptyList()
            return
        }
        loading = true
        error = null
        settleMessage = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) {
                    queryDebtRows(partnerIds, name)
                }
                unpaidRows = rows
            } catch (e: Exception) {
                error = e.message
                unpaidRows = emptyList()
            } finally {
                loading = false
            }
        }
    }

    /** Банков превод — само избраните документи. */
    fun settleSelectedBank(selected: List<UnpaidDebtRow>) {
        if (selected.isEmpty()) {
            settleMessage = "Няма избрани документи."
            return
        }
        val net = selected.sumOf { it.openAmount }
        // Credit and reversal rows lower the sum, so a selection of 150.00 and -150.00 nets to 0
        // and is refused. The 0.01 margin also refuses tiny totals left over from rounding.
        if (net <= 0.01) {
            settleMessage = "Нетната сума трябва да е положителна (продажби/дебитни минус кредитни/сторно)."
            return
        }
        // A cached user id of zero or below falls back to 1.
        val userId = settings.cachedUserId.takeIf { it > 0 } ?: 1
        loading = true
        settleMessage = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { postSettlement(selected, userId) }
                settleMessage = "Разплащането е записано (банков превод). Нетно: ${formatEuro(net)}"
                // The list is reloaded for the first row's partner. The name falls back from the
                // print name to the partner name, and then to "Партньор #id".
                val firstName = selected.firstOrNull()?.printName?.ifBlank { selected.first().partnerName }
                    ?.ifBlank { "Партньор #${selected.first().partnerId}" }
                // Ids of zero or below are dropped, so rows built without a real partner id only
                // match by name.
                val ids = selected.map { it.partnerId }.filter { it > 0 }.toSet()
                if (firstName != null) loadSettlementDebtsForClient(firstName, ids) else prepareSettlementScreen()
            } catch (e: Exception) {
                settleMessage = e.message
            } finally {
                loading = false
            }
        }
    }

    /** Съвместимост — по една партньор с редови данни. */
    fun settlePartnerBank(partnerId: Int, documentNumbers: List<Pair<Int, Int>>, amount: Double) {
        val oid = objectIdOrNull()
        if (oid == null) {
            settleMessage = "Изберете обект."
            return
        }
        // Only cached unpaid rows of this partner whose (operation type, document number) pair was
        // requested are kept. Rows with no object id take the selected object.
        val filtered = unpaidRows.filter { it.partnerId == partnerId }.filter { r ->
            documentNumbers.any { (op, doc) ->
                r.operationType == op && r.documentNumber == doc
            }
        }.map { if (it.objectId > 0) it else it.copy(objectId = oid) }
        // With no cached match, placeholder rows split the amount evenly, e.g. 90.0 over 3
        // documents is 30.0 each. An empty document list yields no rows, which settleSelectedBank
        // reports as nothing selected.
        val rows = if (filtered.isNotEmpty()) {
            filtered
        } else {
            documentNumbers.map { (op, doc) ->
                UnpaidDebtRow(
                    partnerId,
                    "",
                    "",
                    oid,
                    "",
                    op,
                    doc,
                    amount / documentNumbers.size.coerceAtLeast(1),
                    "",
                    "",
                    null,
                )
            }
        }
        settleSelectedBank(rows)
    }
}
