/*
 * Wraps the Manager's HTTP API in one client: each public method builds a path and query under
 * settings.managerBaseUrl(), sends it through execute with the token and device headers, and
 * parses the answer text as a JSONObject or, through array, as a JSONArray. The *Formatted methods
 * turn rows into tab-separated text with a header line, a row count and an optional sum, and most
 * of them first fill blank partner names from a partner directory. That directory is fetched once
 * per base URL into a companion-level map shared by every instance, guarded by synchronizing on
 * the map, and stays there until clearPartnerNamesCache empties it. The top-level JSONObject
 * extensions read ids that may arrive under several keys, as numbers or as strings.
 */
package com.lanlavo.fastai.data

import com.lanlavo.fastai.ui.reports.StockLotRow
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP client of the Manager: /api/manager/… is the Manager's own API, /api/proxy/… the warehouse
 * data. Every request carries the AI token (X-Manager-Token) and the device identity; a non-2xx
 * answer throws ApiException(code, body).
 */
class ManagerApiClient(private val settings: AppSettings) {

    data class PartnerInfo(val company: String, val printName: String) {
        /**
         * company is preferred and printName is used only when company is blank, e.g. company ""
         * with printName "Shop" gives "Shop"; both are trimmed by partnerDirectory before they get
         * here.
         */
        val displayName: String get() = company.ifBlank { printName }
    }

    fun info(): JSONObject = JSONObject(get("/api/manager/info"))

    /**
     * resolveDevice and register post the same deviceBody, built fresh on each call so the current
     * settings values are sent.
     */
    fun resolveDevice(): JSONObject = JSONObject(post("/api/manager/devices/resolve", deviceBody().toString()))

    fun register(): JSONObject = JSONObject(post("/api/manager/ai/register", deviceBody().toString()))

    fun status(): JSONObject = JSONObject(get("/api/manager/ai/status"))

    /**
     * A missing blocked_controls array gives an empty list; each entry is turned to text by
     * optString, so a number entry comes back as its string form.
     */
    fun userSecurity(userId: Int): Collection<String> {
        val arr = JSONObject(get("/api/manager/users/$userId/security")).optJSONArray("blocked_controls") ?: JSONArray()
        return (0 until arr.length()).map { arr.optString(it) }
    }

    fun capabilities(): JSONObject = JSONObject(get("/api/manager/ai/capabilities"))

    fun locations(): JSONArray = array(get("/api/manager/locations"))

    fun playbook(): JSONObject = JSONObject(get("/api/manager/ai/playbook"))

    /**
     * Generic passthrough: toHttpUrl checks the joined URL and throws IllegalArgumentException
     * when it is malformed, and the raw answer text is returned unparsed; a GET drops bodyJson,
     * any other method sends it or {} when it is null.
     */
    fun call(method: String, path: String, bodyJson: String?): String =
        execute(method, (settings.managerBaseUrl() + path).toHttpUrl().toString(), bodyJson)

    /**
     * limit defaults to 50; partnerDirectory calls this with an empty q, which get leaves out of
     * the query, and a limit of 100_000 to read the whole list.
     */
    fun partners(q: String, limit: Int = 50): JSONObject = JSONObject(get("/api/manager/partners", "q" to q, "limit" to limit))

    fun goods(q: String, limit: Int = 50): JSONObject = JSONObject(get("/api/manager/goods", "q" to q, "limit" to limit))

    /**
     * A null objectId is left out of the query because get skips null and empty values, so the
     * store rows are not narrowed to one object.
     */
    fun storeQty(goodId: Int, objectId: Int?): JSONArray =
        array(get("/api/proxy/store", "good_id" to goodId, "object_id" to objectId))

    /**
     * Gives 0.0 when the answer has no price field or the field is not a number.
     */
    fun goodSalePrice(goodId: Int, objectId: Int, partnerId: Int): Double =
        JSONObject(get("/api/manager/goods/$goodId/price", "object_id" to objectId, "partner_id" to partnerId)).optDouble("price", 0.0)

    fun createOperation(rows: JSONArray): JSONObject = JSONObject(post("/api/manager/operations", rows.toString()))

    fun settleBankTransfer(body: JSONObject): JSONObject = JSONObject(post("/api/manager/settlements/bank-transfer", body.toString()))

    /**
     * Each null filter is left out of the query, so operation_type is the only parameter always
     * sent.
     */
    fun operations(operationType: Int, objectId: Int?, partnerId: Int?, userId: Int?, documentNumber: Int?): JSONArray =
        array(
            get(
                "/api/proxy/operations",
                "operation_type" to operationType,
                "object_id" to objectId,
                "partner_id" to partnerId,
                "user_id" to userId,
                "document_number" to documentNumber,
            ),
        )

    /** Document headers of one kind (deliveries|sales|storno|reclamation|credit); both dates inclusive. */
    fun saleDocumentsMeta(kind: String, objectId: Int?, dateFrom: String, dateTo: String): JSONArray =
        array(get("/api/proxy/sales/meta", "kind" to kind, "object_id" to objectId, "date_from" to dateFrom, "date_to" to dateTo))

    /** Payments by user real time; dateTo is an exclusive end. */
    fun settlementsReport(objectId: Int?, dateFrom: String, dateTo: String): JSONArray =
        array(
            get(
                "/api/proxy/settlements",
                "object_id" to objectId,
                "user_real_time_from" to dateFrom,
                "user_real_time_to" to dateTo,
            ),
        )

    /**
     * A partnerId of 0 or below becomes null through takeIf and is left out, and so is an empty q.
     */
    fun openDebts(objectId: Int?, partnerId: Int = 0, q: String = ""): JSONArray =
        array(get("/api/proxy/open-debts", "object_id" to objectId, "partner_id" to partnerId.takeIf { it > 0 }, "q" to q))

    fun stockReport(objectId: Int?, search: String): JSONObject =
        JSONObject(get("/api/proxy/stock", "object_id" to objectId, "search" to search))

    /**
     * Reads the lots of one good in one object through storeQty and maps each JSON object to a
     * StockLotRow; non-object entries are dropped, and a missing field falls to an empty string,
     * to 0 for lotId or to 0.0 for the quantity.
     */
    fun stockLots(objectId: Int, goodId: Int): List<StockLotRow> {
        val arr = storeQty(goodId, objectId)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            StockLotRow(
                lot = o.optString("lot"),
                lotId = o.optInt("lot_id"),
                quantity = o.optDouble("qtty", 0.0),
                endDate = o.optString("end_date"),
                serialNumber = o.optString("serial_number"),
                productionDate = o.optString("lot_production_date"),
            )
        }
    }

    /** Totals of the period; both dates inclusive. */
    fun recapitulation(objectId: Int?, dateFrom: String, dateTo: String): JSONObject =
        JSONObject(get("/api/proxy/recapitulation", "object_id" to objectId, "date_from" to dateFrom, "date_to" to dateTo))

    /** Names of the partners that the rows give only by id; empty when every row names its partner. */
    fun partnerNamesIfNeeded(rows: JSONArray): Map<Int, String> {
        // One row with a positive partner id but a blank partner_name is enough to fetch the whole
        // directory; rows that are not objects are passed over.
        val missing = (0 until rows.length()).any { i ->
            val o = rows.optJSONObject(i) ?: return@any false
            o.optPartnerId() > 0 && o.optString("partner_name").isBlank()
        }
        // The whole directory is returned, not just the missing ids, and withPartnerNames picks
        // the ones it needs; when no name is missing, no request is made.
        return if (missing) partnerDirectory().mapValues { it.value.displayName } else emptyMap()
    }

    fun partnerDirectory(): Map<Int, PartnerInfo> {
        // The base URL is the cache key, so after switching to another Manager its own directory
        // is read.
        val key = settings.managerBaseUrl()
        // The lock covers only the lookup here and the store below; the partners request runs
        // outside it.
        synchronized(directoryCache) { directoryCache[key]?.let { return it } }
        val items = partners("", 100_000).optJSONArray("items") ?: JSONArray()
        val directory = buildMap {
            for (i in 0 until items.length()) {
                val p = items.optJSONObject(i) ?: continue
                // The id may come as id or partner_id; entries with no positive id are skipped,
                // and when an id repeats, buildMap keeps the last entry.
                val id = p.optIntAny("id", "partner_id")
                if (id > 0) put(id, PartnerInfo(p.optString("company").trim(), p.optString("company2").trim()))
            }
        }
        synchronized(directoryCache) { directoryCache[key] = directory }
        return directory
    }

    /**
     * The body is {report_id, params, max_rows}, with params sent as a nested object.
     */
    fun customReportJson(reportId: String, params: JSONObject, maxRows: Int): JSONObject =
        JSONObject(
            post(
                "/api/proxy/custom-report",
                JSONObject().put("report_id", reportId).put("params", params).put("max_rows", maxRows).toString(),
            ),
        )

    /**
     * Same request as customReportJson, returned re-serialized as compact JSON text.
     */
    fun customReport(reportId: String, params: JSONObject, maxRows: Int): String =
        customReportJson(reportId, params, maxRows).toString()

    /** A read-only SELECT/WITH statement; the Manager refuses anything else. */
    fun microinvestQuery(sql: String, maxRows: Int): String =
        post("/api/proxy/query", JSONObject().put("sql", sql).put("max_rows", maxRows).toString())

    fun salesLines(objectId: Int?, dateFrom: String, dateTo: String, itemCode: String = ""): String {
        val rows = array(
            get(
                "/api/proxy/sales/lines",
                "object_id" to objectId,
                "date_from" to dateFrom,
                "date_to" to dateTo,
                "item_code" to itemCode,
            ),
        )
        // An empty itemCode was left out of the query by get; the rows become TSV with their value
        // column summed.
        return tsv(rows, listOf("document_number", "date", "item_code", "item_name", "partner_name", "qtty", "measure1", "price_out", "value"), "value")
    }

    fun recapitulationFormatted(objectId: Int?, dateFrom: String, dateTo: String): String {
        val d = recapitulation(objectId, dateFrom, dateTo)
        // One period line, then one key<TAB>value line per top-level key in the order keys()
        // gives, with nested objects printed as their JSON text.
        return "period\t$dateFrom … $dateTo\n" + d.keys().asSequence().joinToString("\n") { "$it\t${d.opt(it)}" }
    }

    fun documentsMetaFormatted(kind: String, objectId: Int?, dateFrom: String, dateTo: String): String {
        // Blank partner names are filled before the TSV is built so the partner_name column is
        // readable.
        val rows = withPartnerNames(saleDocumentsMeta(kind, objectId, dateFrom, dateTo))
        return tsv(
            rows,
            listOf("operation_type", "document_number", "document_date", "partner_name", "document_total", "open_amount", "invoice_number"),
            "document_total",
        )
    }

    fun settlementsFormatted(objectId: Int?, dateFrom: String, dateTo: String): String {
        val rows = withPartnerNames(settlementsReport(objectId, dateFrom, dateTo))
        return tsv(
            rows,
            listOf("user_real_time", "operation_type", "document_number", "partner_name", "amount", "payment_method", "payment_type_name"),
            "amount",
        )
    }

    fun documentLinesFormatted(operationType: Int, documentNumber: Int): String {
        // Only operationType and documentNumber narrow the query; the three null filters are left
        // out.
        val rows = withPartnerNames(operations(operationType, null, null, null, documentNumber))
        return tsv(
            rows,
            listOf("document_number", "date", "partner_name", "item_code", "item_name", "qtty", "measure1", "price_out", "value", "lot", "end_date"),
            "value",
        )
    }

    fun stockReportFormatted(objectId: Int, search: String): String {
        val report = stockReport(objectId, search)
        // The stock answer keeps its rows under items; a missing array gives only the header, rows
        // 0 and sum_stock_value 0.00.
        return tsv(report.optJSONArray("items") ?: JSONArray(), listOf("code", "name", "quantity", "measure1", "unit_price", "stock_value"), "stock_value")
    }

    fun expiringLotsFormatted(objectId: Int, search: String): String {
        // Same store endpoint as storeQty but filtered by search instead of good_id.
        val lots = array(get("/api/proxy/store", "object_id" to objectId, "search" to search))
        // Only lots with an end date and a non-zero quantity are kept, sorted by the end_date
        // text, which gives date order when every date shares one sortable form such as
        // yyyy-MM-dd.
        val dated = JSONArray()
        (0 until lots.length()).mapNotNull { lots.optJSONObject(it) }
            .filter { it.optString("end_date").isNotBlank() && it.optDouble("qtty", 0.0) != 0.0 }
            .sortedBy { it.optString("end_date") }
            .forEach { dated.put(it) }
        // A null sumKey gives no sum line, only the header, the rows and the rows count.
        return tsv(dated, listOf("item_code", "item_name", "lot", "qtty", "measure1", "end_date"), null)
    }

    fun openDebtsFormatted(objectId: Int, partnerId: Int, q: String): String {
        val rows = withPartnerNames(openDebts(objectId, partnerId, q))
        return tsv(rows, listOf("partner_name", "operation_type", "document_number", "date", "end_date", "open_amount"), "open_amount")
    }

    fun workHours(date: String, objectId: Int?): String = get("/api/proxy/work-hours", "date" to date, "object_id" to objectId)

    /**
     * Changes the given array in place and returns it; a row keeps its own non-blank partner_name,
     * and an id missing from the map leaves the name blank.
     */
    private fun withPartnerNames(rows: JSONArray): JSONArray {
        val names = partnerNamesIfNeeded(rows)
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            if (o.optString("partner_name").isBlank()) names[o.optPartnerId()]?.let { o.put("partner_name", it) }
        }
        return rows
    }

    /** A header line, one tab-separated line per row and, with sumKey, a sum_<key> line. */
    private fun tsv(rows: JSONArray, columns: List<String>, sumKey: String?): String = buildString {
        // E.g. columns a,b with rows [{a:1,b:2}] and sumKey b give
        // "a\tb\n1\t2\nrows\t1\nsum_b\t2.00".
        append(columns.joinToString("\t")).append('\n')
        var sum = 0.0
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            // Tabs and newlines inside values become spaces so each row stays one line aligned
            // with the header; a missing key prints as an empty cell.
            append(columns.joinToString("\t") { o.optString(it).replace('\t', ' ').replace('\n', ' ') }).append('\n')
            // A missing or non-numeric sumKey value adds 0.0.
            if (sumKey != null) sum += o.optDouble(sumKey, 0.0)
        }
        // The count is the array length, so it also counts any non-object entry skipped above.
        append("rows\t").append(rows.length())
        // Locale.US keeps a dot as the decimal mark whatever the device locale is, e.g. a sum of
        // 1234.5 prints 1234.50.
        if (sumKey != null) append("\nsum_").append(sumKey).append('\t').append("%.2f".format(java.util.Locale.US, sum))
    }

    private fun deviceBody(): JSONObject =
        JSONObject()
            .put("instance_id", settings.instanceId)
            .put("device_id", settings.cachedDeviceId)
            .put("device_name", settings.deviceName)
            .put("app", "FastBoss")

    /**
     * Accepts a bare JSON array, or an object holding its rows under items and then rows; an
     * object with neither gives an empty array, and text that is neither form throws
     * JSONException.
     */
    private fun array(text: String): JSONArray {
        val t = text.trim()
        if (t.startsWith("[")) return JSONArray(t)
        val o = JSONObject(t)
        return o.optJSONArray("items") ?: o.optJSONArray("rows") ?: JSONArray()
    }

    private fun get(path: String, vararg params: Pair<String, Any?>): String {
        val url = (settings.managerBaseUrl() + path).toHttpUrl().newBuilder()
        // Null values and values whose text is empty are skipped, so optional filters drop out;
        // addQueryParameter encodes the rest.
        for ((k, v) in params) if (v != null && v.toString().isNotEmpty()) url.addQueryParameter(k, v.toString())
        return execute("GET", url.build().toString(), null)
    }

    /**
     * The URL goes to execute unchecked; Request.Builder.url parses it there and throws on a
     * malformed one.
     */
    private fun post(path: String, body: String): String = execute("POST", settings.managerBaseUrl() + path, body)

    private fun execute(method: String, url: String, bodyJson: String?): String {
        // OkHttp rejects a body on GET and requires one on POST, so GET sends none and other
        // methods fall back to {}.
        val body = if (method.equals("GET", ignoreCase = true)) null else (bodyJson ?: "{}").toRequestBody(JSON)
        val req = Request.Builder()
            .url(url)
            .header("X-Manager-Token", settings.managerAiToken)
            .header("X-Device-Id", settings.instanceId)
            .header("X-Device-Name", settings.deviceName)
            .header("X-Device-Token", settings.deviceToken)
            .method(method.uppercase(), body)
            .build()
        // Blocks the calling thread; use closes the response, and the body is read before the
        // status check so an error carries it, with the HTTP status message when the body is
        // blank.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, raw.ifBlank { resp.message })
            return raw
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One client shared by every instance; a read may wait up to 120 seconds before timing
         * out.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        /**
         * Keyed by base URL and guarded by synchronizing on the map itself, since instances on
         * different threads share it.
         */
        private val directoryCache = HashMap<String, Map<Int, PartnerInfo>>()

        /** Called when the Manager or its token changes: the partner names are read again. */
        fun clearPartnerNamesCache() {
            synchronized(directoryCache) { directoryCache.clear() }
        }
    }
}

/**
 * Tries the three spellings in order and gives 0 when none holds a non-zero id.
 */
fun JSONObject.optPartnerId(): Int =
    optIntAny("partner_id", "partnerId", "PartnerId")

/**
 * Returns the first non-zero value across keys in order; zero counts as absent, strings are
 * trimmed and parsed, and 0 means none found.
 */
fun JSONObject.optIntAny(vararg keys: String): Int {
    // First pass: a Number is truncated by toInt, e.g. 12.9 gives 12, a string such as " 42 " is
    // trimmed and gives 42, and a zero or a string that is not an integer moves on to the next
    // key.
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val raw = opt(key)
        when (raw) {
            is Number -> raw.toInt().takeIf { it != 0 }?.let { return it }
            is String -> raw.trim().toIntOrNull()?.takeIf { it != 0 }?.let { return it }
            else -> optInt(key).takeIf { it != 0 }?.let { return it }
        }
    }
    // Second pass over the same keys with optInt's own coercion, e.g. a string "42.0" that
    // toIntOrNull refused above gives 42 here.
    for (key in keys) {
        val v = optInt(key)
        if (v != 0) return v
    }
    return 0
}

/**
 * Keeps only positive integers; non-numeric or non-positive entries are dropped.
 */
fun JSONObject.optPositiveIntList(key: String): List<Int> {
    // A missing key or a value that is not an array gives an empty list.
    val arr = optJSONArray(key) ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            // optInt with default 0 turns entries it cannot read as numbers into 0, which the
            // positive check then drops; 3.7 becomes 3.
            val v = arr.optInt(i, 0)
            if (v > 0) add(v)
        }
    }
}

/**
 * Two-space indentation; the annotation declares the JSONException that toString(int) can throw.
 */
@Throws(JSONException::class)
fun JSONArray.toPretty(): String = toString(2)
