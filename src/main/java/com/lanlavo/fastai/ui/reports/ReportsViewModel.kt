/*
 * Holds the state of a reports screen and turns server JSON into report rows. Each load method
 * sets `loading` and clears `error` on the main thread. It then fetches on `Dispatchers.IO` inside
 * `viewModelScope` and publishes the rows, or empty lists plus the exception message on failure.
 * The period mode, the date range and the selected object feed every request, and the object id is
 * persisted through `AppSettings`. Live partner search pairs a cancellable job with a rising
 * sequence number. The top-level `JSONArray` extensions below the class read each field from
 * several possible key spellings, then fill in defaults and partner-name fallbacks.
 */
package com.lanlavo.fastai.ui.reports

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.optIntAny
import com.lanlavo.fastai.data.optPartnerId
import com.lanlavo.fastai.util.CatalogTextSearch
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compose reads these properties as `mutableStateOf` state with private or internal setters. All
 * loads share one `loading` flag and one `error` string, so whichever load finishes last decides
 * what the screen shows for both.
 */
class ReportsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Source of the persisted report object id (read at construction, written by `selectObject`)
     * and of the cached user id used for settlements.
     */
    internal val settings = AppSettings(app)

    var periodMode by mutableStateOf(ReportPeriodMode.TODAY)
        private set
    /**
     * The default custom range is the last seven days up to today. `setPeriodDates` replaces both
     * ends and forces the mode to PERIOD.
     */
    var periodFrom by mutableStateOf(LocalDate.now().minusDays(7))
        private set
    var periodTo by mutableStateOf(LocalDate.now())
        private set
    var warehouses by mutableStateOf<List<WarehouseOption>>(emptyList())
        private set
    /**
     * Restored from settings, so the last chosen object survives recreation. A value of 0 means no
     * specific object, and `objectIdOrNull` turns it into null.
     */
    var selectedObjectId by mutableStateOf(settings.reportObjectId)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        internal set

    var docRows by mutableStateOf<List<DocMetaRow>>(emptyList()); private set
    var lineRows by mutableStateOf<List<LineRow>>(emptyList()); private set
    var recapitulationText by mutableStateOf<String?>(null); private set
    var stockRows by mutableStateOf<List<StockRow>>(emptyList()); private set
    var stockTotalValue by mutableStateOf(0.0); private set
    /**
     * Lots are cached per good id for the stock list now shown. `loadStock` resets this cache, and
     * `stockLotsLoadingIds` holds the goods whose lot request is still running.
     */
    var stockLotsByGoodId by mutableStateOf<Map<Int, List<StockLotRow>>>(emptyMap()); private set
    var stockLotsLoadingIds by mutableStateOf<Set<Int>>(emptySet()); private set
    var unpaidRows by mutableStateOf<List<UnpaidDebtRow>>(emptyList()); private set
    var settlementRows by mutableStateOf<List<SettlementRow>>(emptyList()); private set
    var settlementLines by mutableStateOf<List<String>>(emptyList()); private set
    var stockLines by mutableStateOf<List<String>>(emptyList()); private set
    var journalRows by mutableStateOf<List<JournalRow>>(emptyList()); private set
    /** Търсене за плащане — ≥2 символа. */
    var settlementPartners by mutableStateOf<List<SettlementPartnerOption>>(emptyList())
        internal set
    /** false при старт на заявка за партньори. */
    var settlementPartnersReady by mutableStateOf(true)
        internal set
    var settlementSearchBusy by mutableStateOf(false)
        internal set
    /**
     * Feedback for settlement actions, kept apart from `error`. Its setter is public, so the UI
     * can clear it.
     */
    var settleMessage by mutableStateOf<String?>(null)

    /**
     * The partner search in flight. Each new query, and each clear, cancels it first.
     */
    private var settlementSearchJob: Job? = null
    /** Нарастваща бройка на търсенията — по-старите резултати се пренебрегват. */
    internal var settlementSearchSeq = 0
        private set

    init {
        // Warehouses start loading as soon as the ViewModel is created.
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
        // A negative id is stored as 0, and the value is persisted immediately.
        selectedObjectId = id.coerceAtLeast(0)
        settings.reportObjectId = selectedObjectId
    }

    fun refreshWarehouses() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { refreshWarehousesList(this@ReportsViewModel) }
                warehouses = list
                // If the saved object is missing from the fresh list, the selection falls back to
                // 0. For example, a saved id 5 against ids [1, 2] resets to 0 and persists that.
                if (selectedObjectId != 0 && list.none { it.id == selectedObjectId }) {
                    selectObject(0)
                }
            } catch (e: Exception) {
                // On failure the previous warehouse list and selection stay as they were; only
                // `error` is set.
                error = e.message
            }
        }
    }

    /**
     * Callers that need one specific object use this null to refuse the request.
     */
    internal fun objectIdOrNull(): Int? =
        if (selectedObjectId > 0) selectedObjectId else null

    /**
     * The settlements report filters by user real time, while document meta and recapitulation use
     * `documentDateRange`. Both ranges resolve through `periodMode` from the same from/to dates.
     */
    internal fun userRealTimeRange(): Pair<String, String> =
        periodMode.resolveRange(periodFrom, periodTo)

    private fun documentDateRange(): Pair<String, String> =
        periodMode.resolveDocumentDateRange(periodFrom, periodTo)

    fun loadDocumentMeta(kind: ReportKind) {
        // Kinds without a `metaKind` return before touching `loading` or `error`, so nothing
        // visible changes.
        val metaKind = kind.metaKind ?: return
        // `loading` and `error` are set before the launch, so the spinner appears at once and an
        // old error disappears.
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val (from, to) = documentDateRange()
                val rows = withContext(Dispatchers.IO) {
                    documentMetaRows(metaKind, from, to)
                }
                docRows = rows
            } catch (e: Exception) {
                error = e.message
                // Rows are emptied on failure so that stale rows never sit under a new error.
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
                    documentLineRows(operationType, documentNumber)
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
                // Failure sets the text to null, not to an empty string, so the UI can tell
                // "nothing loaded" from empty content.
                val text = withContext(Dispatchers.IO) { recapitulationText(from, to) }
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
        // Without a specific object, all stock state (rows, lines, total, lot cache, loading ids)
        // is cleared and no request is made.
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
                val (rows, total) = withContext(Dispatchers.IO) { loadStockParsed(oid, search) }
                stockRows = rows
                stockTotalValue = total
                // The lot cache and the in-flight set belonged to the previous list or object, so
                // they are reset with each new result.
                stockLotsByGoodId = emptyMap()
                stockLotsLoadingIds = emptySet()
                // `stockLines` is a text form of each row: code | name | quantity measure | value.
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
        // The request is skipped when there is no object, the id is not positive, lots are already
        // cached or a request for this good is running. A cached empty list from a failed request
        // therefore blocks retries until the next `loadStock`.
        val oid = objectIdOrNull() ?: return
        if (goodId <= 0 || stockLotsByGoodId.containsKey(goodId) || goodId in stockLotsLoadingIds) return
        // The id is marked as in flight before launching, so a second call made before the result
        // arrives returns early.
        stockLotsLoadingIds = stockLotsLoadingIds + goodId
        viewModelScope.launch {
            try {
                val lots = withContext(Dispatchers.IO) { loadStockLots(oid, goodId) }
                // Lots of an object that is no longer chosen are dropped, not cached.
                if (oid == objectIdOrNull()) stockLotsByGoodId = stockLotsByGoodId + (goodId to lots)
            } catch (_: Exception) {
                // On failure an empty list is cached, so the row shows no lots instead of a
                // spinner.
                if (oid == objectIdOrNull()) stockLotsByGoodId = stockLotsByGoodId + (goodId to emptyList())
            } finally {
                // The id is removed in every outcome, even if the object changed meanwhile.
                stockLotsLoadingIds = stockLotsLoadingIds - goodId
            }
        }
    }

    fun loadExpiringLots(search: String = "") {
        val oid = objectIdOrNull()
        if (oid == null) {
            // Expiring lots and `loadDocumentLines` both write `lineRows`, so each load replaces
            // the other's rows.
            error = "Изберете конкретен обект за изтичащ срок."
            lineRows = emptyList()
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { expiringLotRows(oid, search) }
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
        // Only the purchase and sales journals map to a label. For any other kind the function
        // returns before changing any state.
        val operLabel = when (kind) {
            ReportKind.PURCHASE_JOURNAL -> "Дневник на Покупките"
            ReportKind.SALES_JOURNAL -> "Дневник на Продажбите"
            else -> return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { accountingJournalRows(operLabel) }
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
                // Settlements are filtered by `userRealTimeRange`, not by document dates.
                val (from, to) = userRealTimeRange()
                val rows = withContext(Dispatchers.IO) { loadSettlementRows(from, to) }
                settlementRows = rows
                // Each line reads: operation label #number | partner | amount | payment method |
                // time.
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
                // Rows are fetched only for the selected object. Choosing "all" is refused earlier
                // with an error.
                val rows = withContext(Dispatchers.IO) { loadUnpaidDebtRows(oid) }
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
        // The query is trimmed before any length check, so "  a " counts as one character.
        val q = query.trim()
        // An empty query cancels the running search and bumps the sequence, so that search's
        // number no longer matches. The partner list and flags are then reset with no request.
        if (q.isEmpty()) {
            settlementSearchJob?.cancel()
            settlementSearchSeq++
            settlementPartners = emptyList()
            settlementSearchBusy = false
            settlementPartnersReady = true
            return
        }
        // One-character queries take the same reset path, because search starts at two characters.
        if (q.length < 2) {
            settlementSearchJob?.cancel()
            settlementSearchSeq++
            settlementPartners = emptyList()
            settlementSearchBusy = false
            settlementPartnersReady = true
            return
        }
        settlementSearchJob?.cancel()
        // Pre-increment: with the counter at 4, this search gets 5. A later call raises the
        // counter to 6, so results tagged 5 no longer match.
        val mySeq = ++settlementSearchSeq
        // `busy` stays true and `ready` stays false from here until the launched search updates
        // them.
        settlementSearchBusy = true
        settlementPartnersReady = false
        error = null
        settlementSearchJob = viewModelScope.launch {
            // Calls the top-level function of the same name, passing this ViewModel, the sequence
            // number and the trimmed query.
            searchSettlementPartners(this@ReportsViewModel, mySeq, q)
        }
    }

    /**
     * Performs the same reset as the empty-query path and also stales any running search.
     */
    fun clearSettlementPartnerSearch() {
        settlementSearchJob?.cancel()
        settlementSearchSeq++
        settlementPartners = emptyList()
        settlementSearchBusy = false
        settlementPartnersReady = true
    }

    /**
     * Resets the settlement screen to a blank state: no error, no message, no debts and no partner
     * results.
     */
    fun prepareSettlementScreen() {
        error = null
        settleMessage = null
        unpaidRows = emptyList()
        clearSettlementPartnerSearch()
    }

    /**
     * Debts can be found by the trimmed print name, by partner ids, or by both. With neither, the
     * rows are cleared and no request is made.
     */
    fun loadSettlementDebtsForClient(printName: String, partnerIds: Set<Int> = emptySet()) {
        val name = printName.trim()
        if (name.isEmpty() && partnerIds.isEmpty()) {
            unpaidRows = emptyList()
            return
        }
        loading = true
        error = null
        // Clearing the message here is why `settleSelectedBank` sets its success message only
        // after calling this.
        settleMessage = null
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) {
                    loadSettlementDebtRows(partnerIds, name)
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
        // Validation failures are reported through `settleMessage`, not through `error`.
        if (selected.isEmpty()) {
            settleMessage = "Няма избрани документи."
            return
        }
        // Credit and storno documents carry negative open amounts, so they net against sales. For
        // example, 120.00 and −30.00 give 90.00 and pass, while 50.00 and −50.00 give 0 and are
        // rejected.
        val net = selected.sumOf { it.openAmount }
        if (net <= 0.01) {
            settleMessage = "Нетната сума трябва да е положителна (продажби/дебитни минус кредитни/сторно)."
            return
        }
        // The cached user id is used when positive; otherwise 1 is sent.
        val userId = settings.cachedUserId.takeIf { it > 0 } ?: 1
        loading = true
        settleMessage = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { settleSelectedBankTransfers(selected, userId) }
                // Fallback order for the name used to reload: print name, then partner name, then
                // "Партньор #id".
                val firstPartnerName = selected.firstOrNull()?.printName?.ifBlank { selected.first().partnerName }
                    ?.ifBlank { "Партньор #${selected.first().partnerId}" }
                // Only positive partner ids are kept for the reload, without duplicates.
                val ids = selected.map { it.partnerId }.filter { it > 0 }.toSet()
                // Cleared before the reload, which sets it again until the debts are in.
                loading = false
                if (firstPartnerName != null) loadSettlementDebtsForClient(firstPartnerName, ids) else prepareSettlementScreen()
                // Set after the reload, which clears the message.
                settleMessage = "Разплащането е записано (банков превод). Нетно: ${formatEuro(net)}"
            } catch (e: Exception) {
                // On failure the exception text becomes the message, and the current debt rows are
                // left as they were.
                settleMessage = e.message
                loading = false
            }
        }
    }

    /** Съвместимост — по една партньор с редови данни. */
    fun settlePartnerBank(partnerId: Int, documentNumbers: List<Pair<Int, Int>>, amount: Double) {
        // An object is needed because rows without one are given this object id.
        val oid = objectIdOrNull()
        if (oid == null) {
            settleMessage = "Изберете обект."
            return
        }
        // Keeps this partner's loaded rows that match any (operation type, document number) pair.
        // Rows with object id 0 are given the selected object.
        val filtered = unpaidRows.filter { it.partnerId == partnerId }.filter { r ->
            documentNumbers.any { (op, doc) ->
                r.operationType == op && r.documentNumber == doc
            }
        }.map { if (it.objectId > 0) it else it.copy(objectId = oid) }
        // If nothing matched, rows are built from the pairs alone, and the amount is split evenly.
        // For example, 100.0 over 4 documents gives 25.0 each. An empty pair list yields no rows,
        // which `settleSelectedBank` rejects.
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
        // Validation of the rows and of the net amount happens inside `settleSelectedBank`.
        settleSelectedBank(rows)
    }
}

/**
 * Entries that are not JSON objects are skipped. Partner name order: partner_name, company,
 * company2, then the `names` map, then "Партньор #id" for a positive id, otherwise empty.
 */
internal fun JSONArray.toDocMetaRows(names: Map<Int, String> = emptyMap()): List<DocMetaRow> =
    buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            // A non-blank invoice number marks the document as invoiced even when `has_invoice` is
            // false.
            val invoiceNumberValue = sanitizeApiString(o.optString("invoice_number"))
            val relatedInvoiceNumberValue = sanitizeApiString(o.optString("related_invoice_number"))
            val partnerId = o.optPartnerId()
            val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
            val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }.ifBlank { if (partnerId > 0) "Партньор #$partnerId" else "" }
            // Totals use `optDouble` with no default, which yields NaN when a key is missing or
            // not numeric.
            add(
                DocMetaRow(
                    operationType = o.optIntAny("operation_type", "operationType"),
                    documentNumber = o.optIntAny("document_number", "documentNumber"),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    userRealTime = o.optString("user_real_time"),
                    documentDate = o.optString("document_date"),
                    documentTotal = o.optDouble("document_total"),
                    openAmount = o.optDouble("open_amount"),
                    hasInvoice = o.optBoolean("has_invoice") || invoiceNumberValue.isNotBlank(),
                    invoiceNumber = invoiceNumberValue,
                    relatedInvoiceNumber = relatedInvoiceNumberValue,
                    hasFiscalBon = o.optBoolean("has_fiscal_bon"),
                ),
            )
        }
    }

/**
 * Line rows get no "Партньор #id" fallback: an unknown partner keeps an empty name.
 */
internal fun JSONArray.toLineRows(names: Map<Int, String> = emptyMap()): List<LineRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        val operationType = o.optIntAny("operation_type", "operationType")
        // Missing numbers default to 0.0, so a line with no qtty gets a value of 0.
        val qtty = o.optDouble("qtty", 0.0)
        val priceOut = o.optDouble("price_out", 0.0)
        val priceIn = o.optDouble("price_in", 0.0)
        // Purchases use the purchase price when it is set; everything else uses the sale price.
        val price =
            if (isPurchaseOp(operationType) && priceIn != 0.0) {
                // A purchase whose price_in is 0 uses price_out instead.
                priceIn
            } else {
                priceOut
            }
        val partnerId = o.optPartnerId()
        val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
        val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }

        // The value is qtty × price before discount. For example, 3 × 2.50 = 7.50 even when the
        // discount is 10.
        add(
            LineRow(
                documentNumber = o.optIntAny("document_number", "documentNumber"),
                operationType = operationType,
                date = o.optString("date"),
                userRealTime = o.optString("user_real_time"),
                itemCode = o.optString("item_code"),
                itemName = o.optString("item_name"),
                barcode = o.optString("barcode"),
                partnerName = partnerName,
                objectName = o.optString("object_name"),
                note = o.optString("note"),
                qtty = qtty,
                measure = o.optString("measure1"),
                price = price,
                value = qtty * price,
                discount = o.optDouble("discount", 0.0),
                vatRate = o.optDouble("vat_rate", 0.0),
                lot = sanitizeApiString(o.optString("lot")),
                endDate = sanitizeApiString(o.optString("end_date")),
                lotProductionDate = sanitizeApiString(o.optString("lot_production_date")),
                serialNumber = sanitizeApiString(o.optString("serial_number")),
                storageLocation = sanitizeApiString(o.optString("storage_location"))
            )
        )
    }
}

/**
 * Values are trimmed before the blank check. Missing keys read as "" via `optString`, and if every
 * key is blank the result is "".
 */
private fun firstNonBlankValue(o: JSONObject, vararg keys: String): String =
    keys
        .asSequence()
        .map { key -> o.optString(key).trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

/**
 * Missing keys, JSON nulls and non-numeric values (NaN) are skipped, and a present 0 still wins.
 * For example, {"SumWithoutVAT": null, "Sum1Only": 12.5} gives 12.5; no usable key gives 0.0.
 */
private fun firstPresentDouble(o: JSONObject, vararg keys: String): Double =
    keys.firstNotNullOfOrNull { key ->
        when {
            !o.has(key) || o.isNull(key) -> null
            else -> o.optDouble(key).takeUnless(Double::isNaN)
        }
    } ?: 0.0

/**
 * Each field is read from its server spellings in order, including the Bulgarian column titles.
 * The first non-blank value, or the first usable number, wins.
 */
internal fun JSONArray.toJournalRows(): List<JournalRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        add(
            JournalRow(
                invoiceNumber =
                    sanitizeApiString(
                        firstNonBlankValue(o, "InvoiceAcct", "InvoiceNumber", "invoice_number")
                    ),
                invoiceDate = firstNonBlankValue(o, "InvoiceDate", "invoice_date"),
                docType = firstNonBlankValue(o, "Тип документ", "DocType", "doc_type"),
                partner = firstNonBlankValue(o, "Partner", "partner", "Company2"),
                bulstat = firstNonBlankValue(o, "Bulstat", "bulstat"),
                taxNo = firstNonBlankValue(o, "TaxNo", "tax_no"),
                paymentType = firstNonBlankValue(o, "PaymentType", "Name", "payment_type"),
                sumWithoutVat = firstPresentDouble(o, "SumWithoutVAT", "Sum1Only", "sum_without_vat"),
                vat = firstPresentDouble(o, "VAT1Only", "VAT", "vat"),
                sumWithVat = firstPresentDouble(o, "SumWithVAT", "sum_with_vat"),
                objectName = firstNonBlankValue(o, "Обект", "object_name", "Object"),
                documentDate = firstNonBlankValue(o, "Дата на Документа", "document_date", "Date"),
                documentNumber = firstNonBlankValue(o, "Номер на Документа", "document_number", "Acct")
            )
        )
    }
}

/**
 * The search is trimmed and lowercased and matched as a substring of name, code, barcode or lot.
 * An empty search keeps every row.
 */
internal fun JSONArray.toStoreLotLines(search: String): List<LineRow> {
    val query = search.trim().lowercase()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val qtty = o.optDouble("qtty", 0.0)
            // Lots whose quantity is within 0.0001 of zero are dropped.
            if (abs(qtty) < 0.0001) continue
            val endDate = o.optString("end_date").ifBlank { o.optString("due_date") }.trim()
            // Rows with neither end_date nor due_date are dropped, so every row kept has an
            // expiry.
            if (endDate.isBlank()) continue

            val itemName = o.optString("item_name").ifBlank { o.optString("name") }
            val itemCode = o.optString("item_code").ifBlank { o.optString("code") }
            val barcode = o.optString("barcode").ifBlank { o.optString("barcode1").ifBlank { o.optString("bar_code") } }
            val lot = o.optString("lot")

            val matches =
                query.isEmpty() ||
                    listOf(itemName, itemCode, barcode, lot)
                        .any { it.lowercase().contains(query) }
            if (!matches) continue

            // The good id goes into `documentNumber` and the operation type is 0. The result is
            // then sorted by the end-date string, which is chronological only when all dates share
            // one format, such as yyyy-MM-dd.
            add(
                LineRow(
                    documentNumber = o.optInt("good_id"),
                    operationType = 0,
                    date = endDate,
                    userRealTime = "",
                    itemCode = itemCode,
                    itemName = itemName,
                    barcode = barcode,
                    partnerName = "",
                    objectName = "",
                    note = "",
                    qtty = qtty,
                    measure = o.optString("measure1"),
                    price = o.optDouble("price", 0.0),
                    value = qtty * o.optDouble("price", 0.0),
                    discount = 0.0,
                    vatRate = 0.0,
                    lot = lot,
                    endDate = endDate,
                    lotProductionDate =
                        o.optString("lot_production_date").ifBlank { o.optString("production_date") },
                    serialNumber = o.optString("serial_number"),
                    storageLocation = o.optString("storage_location")
                )
            )
        }
    }.sortedBy { it.endDate }
}

/**
 * The open amount comes from open_amount, else amount, else 0, and amounts within 0.0001 of zero
 * are skipped. Rows are sorted by days until due, and null counts as 9999, so values 3, −2 and
 * null sort as −2, 3, null.
 */
internal fun JSONArray.toUnpaidRows(
    directory: Map<Int, ManagerApiClient.PartnerInfo> = emptyMap(),
    objectId: Int = 0,
    objectName: String = "",
): List<UnpaidDebtRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        val openAmount = o.optDouble("open_amount", o.optDouble("amount", 0.0))
        if (kotlin.math.abs(openAmount) <= 0.0001) continue
        // The document date falls back to user_real_time, and both dates feed `daysUntilDue`.
        val documentDate = o.optString("date").ifBlank { o.optString("user_real_time") }
        val endDate = o.optString("end_date")
        val partnerId = o.optPartnerId()
        // This partner's entry in the directory, or null.
        val partnerInfo = directory[partnerId]
        val partnerName =
            firstNonBlankValue(o, "partner_name", "company", "name").ifBlank {
                partnerInfo?.displayName.orEmpty()
            }.ifBlank {
                if (partnerId > 0) "Партньор #$partnerId" else "—"
            }
        // Prefers company2, then the directory print name. partnerName is never blank, so
        // printName is never blank either.
        val printName = firstNonBlankValue(o, "company2", "Company2").ifBlank {
            partnerInfo?.printName.orEmpty()
        }.ifBlank { partnerName }
        // A missing operation type (0) falls back to 2.
        val operationType = o.optIntAny("operation_type", "operationType").takeIf { it != 0 } ?: 2
        // The document number is read from four key spellings, including the acct forms.
        val documentNumber = o.optIntAny("document_number", "documentNumber", "acct", "Acct")

        add(
            UnpaidDebtRow(
                partnerId = partnerId,
                partnerName = partnerName,
                printName = printName,
                objectId = objectId,
                objectName = objectName,
                operationType = operationType,
                documentNumber = documentNumber,
                openAmount = openAmount,
                date = documentDate,
                endDate = endDate,
                daysUntilDue = daysUntilDue(endDate, documentDate),
            ),
        )
    }
}.sortedBy { it.daysUntilDue ?: 9999 }

/**
 * A blank partner name falls back to "Партньор #id" for positive ids, otherwise it stays empty.
 */
internal fun JSONArray.toSettlementRows(names: Map<Int, String> = emptyMap()): List<SettlementRow> =
    buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val partnerId = o.optPartnerId()
            val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
            val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }

            add(
                SettlementRow(
                    id = o.optInt("id"),
                    operationType = o.optIntAny("operation_type", "operationType"),
                    documentNumber = o.optIntAny("document_number", "documentNumber"),
                    partnerName = partnerName.ifBlank { if (partnerId > 0) "Партньор #$partnerId" else "" },
                    amount = o.optDouble("amount"),
                    paymentTypeName = o.optString("payment_type_name"),
                    paymentMethod = o.optInt("payment_method"),
                    userRealTime = o.optString("user_real_time"),
                ),
            )
        }
    }

/**
 * Blank text or text starting with neither bracket gives an empty array. An object is searched for
 * "items", then "rows". Malformed text that starts with [ or { makes the `JSONArray`/`JSONObject`
 * constructor throw `JSONException`.
 */
internal fun parseArrayFlexible(text: String): JSONArray =
    when {
        text.isBlank() -> JSONArray()
        text.trimStart().startsWith("[") -> JSONArray(text)
        text.trimStart().startsWith("{") -> {
            val obj = JSONObject(text)
            obj.optJSONArray("items") ?: obj.optJSONArray("rows") ?: JSONArray()
        }
        else -> JSONArray()
    }

/**
 * With no tokens, the partners are returned unfiltered and in their given order.
 */
internal fun rankSettlementPartners(
    partners: List<SettlementPartnerOption>,
    searchQuery: String,
): List<SettlementPartnerOption> {
    val hasWhitespace = CatalogTextSearch.hasWhitespace(searchQuery)
    val tokens = CatalogTextSearch.tokens(searchQuery)
    if (tokens.isEmpty()) return partners
    val filtered =
        partners.filter { partner ->
            val company = CatalogTextSearch.normalizeField(partner.company)
            val company2 = CatalogTextSearch.normalizeField(partner.company2)
            val code = CatalogTextSearch.normalizeField(partner.code)
            val taxNo = CatalogTextSearch.normalizeField(partner.taxNo)
            val bulstat = CatalogTextSearch.normalizeField(partner.bulstat)
            val fields = listOf(company, company2, code, taxNo, bulstat)

            // Without whitespace only the first token is used. If it contains any non-digit it is
            // looked for only in company and company2; if it is all digits it is looked for in all
            // five fields. For example, "203" can match a tax number, but "ab" can match only
            // names.
            if (!hasWhitespace) {
                // A single token with letters only searches the names; an all-digit one searches every field.
                val first = tokens.first()
                if (first.any { !it.isDigit() }) {
                    company.contains(first) || company2.contains(first)
                } else {
                    fields.any { it.contains(first) }
                }
            } else {
                // With several tokens, each token must appear in some field, and different tokens
                // may match different fields.
                tokens.all { token -> fields.any { it.contains(token) } }
            }
        }
    // Results are ordered by the prefix rank over the fields `rankFields` chooses, and ties are
    // broken by the normalized display name.
    return filtered.sortedWith(
        compareBy<SettlementPartnerOption> {
            CatalogTextSearch.prefixRank(rankFields(it, tokens), tokens)
        }
            .thenBy { CatalogTextSearch.normalizeField(it.displayName) },
    )
}

/**
 * The fields given to the prefix rank depend on the first token: all-digit tokens rank over every
 * field, and other tokens rank over the two company names only.
 */
private fun rankFields(
    partner: SettlementPartnerOption,
    tokens: List<String>,
): Sequence<String> {
    val company = CatalogTextSearch.normalizeField(partner.company)
    val company2 = CatalogTextSearch.normalizeField(partner.company2)
    val code = CatalogTextSearch.normalizeField(partner.code)
    val taxNo = CatalogTextSearch.normalizeField(partner.taxNo)
    val bulstat = CatalogTextSearch.normalizeField(partner.bulstat)
    // The empty check is needed because `all` is true on an empty string, which would otherwise
    // count as numeric.
    val hasNumericToken = tokens.firstOrNull().orEmpty().all(Char::isDigit) && tokens.firstOrNull().orEmpty().isNotEmpty()
    return if (hasNumericToken) {
        sequenceOf(company, company2, code, taxNo, bulstat)
    } else {
        sequenceOf(company, company2)
    }
}
