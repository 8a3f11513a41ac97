/*
 * Drives a screen for composing a delivery request: the chosen object and partner are read from
 * stored preferences, an object picker loads locations from the API, a debounced goods search
 * fills a hit list, and picked goods become editable lines. All UI-facing values are Compose
 * snapshot state with private setters, so screens read them and only this class writes them.
 * Network work runs on Dispatchers.IO inside viewModelScope, and results are applied back on the
 * main dispatcher. Submitting validates user, configuration and quantities, then sends the lines
 * as one JSON array of operation rows.
 */
package com.lanlavo.fastai.ui.delivery

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.util.DeliveryRequestPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DeliveryRequestViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = AppSettings(app)
    private val api = ManagerApiClient(settings)

    var objectId by mutableStateOf(0)
        private set
    var objectName by mutableStateOf("")
        private set
    var partnerId by mutableStateOf(0)
        private set
    var partnerName by mutableStateOf("")
        private set

    var objectPickerOpen by mutableStateOf(false)
        private set
    var objectLoading by mutableStateOf(false)
        private set
    var objectError by mutableStateOf<String?>(null)
        private set
    val objectItems = mutableStateListOf<DeliveryObjectPick>()

    var searchQuery by mutableStateOf("")
        private set
    var searching by mutableStateOf(false)
        private set
    var searchError by mutableStateOf<String?>(null)
        private set
    val searchHits = mutableStateListOf<DeliveryGoodHit>()

    val lines = mutableStateListOf<DeliveryLine>()

    var submitting by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var successMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the pending debounced search so a newer keystroke, or adding a good, can cancel it
     * before it writes results.
     */
    private var searchJob: Job? = null

    /**
     * Submit calls this again so object or partner changes stored elsewhere are picked up before
     * sending.
     */
    fun reloadConfig() {
        val prefs = DeliveryRequestPreferences.prefs(getApplication())
        objectId = DeliveryRequestPreferences.objectId(prefs)
        objectName = DeliveryRequestPreferences.objectName(prefs)
        partnerId = DeliveryRequestPreferences.partnerId(prefs)
        partnerName = DeliveryRequestPreferences.partnerName(prefs)
    }

    /**
     * Ids of zero or below count as unset, so both must be positive.
     */
    fun isConfigured(): Boolean = objectId > 0 && partnerId > 0

    val hasPartner: Boolean
        get() = partnerId > 0

    fun clearMessages() {
        errorMessage = null
        successMessage = null
    }

    /**
     * Opening goes through loadObjects, which sets objectPickerOpen at once so the picker shows
     * its loading state while the request runs.
     */
    fun toggleObjectPicker() {
        if (objectPickerOpen) {
            objectPickerOpen = false
            return
        }
        loadObjects()
    }

    fun loadObjects() {
        objectPickerOpen = true
        objectLoading = true
        objectError = null
        viewModelScope.launch {
            try {
                // An empty cached list means no filter. With cached ids [3, 7] and locations 3, 5,
                // 7, only 3 and 7 are offered.
                val allowed = settings.cachedObjectIds.toSet()
                val list = withContext(Dispatchers.IO) {
                    val arr = api.locations()
                    val out = mutableListOf<DeliveryObjectPick>()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // The id is taken from "id", then "object_id", then "ID", and the first
                        // positive one wins. For {"id":0,"object_id":4} the result is 4, and if
                        // every key is missing or non-positive the entry is skipped below.
                        val id = o.optInt("id", 0).takeIf { it > 0 }
                            ?: o.optInt("object_id", 0).takeIf { it > 0 }
                            ?: o.optInt("ID", 0)
                        if (id <= 0) continue
                        if (allowed.isNotEmpty() && id !in allowed) continue
                        val name = o.optString("name").ifBlank { "Обект #$id" }
                        out.add(DeliveryObjectPick(id, name))
                    }
                    out
                }
                // The list is replaced, not merged, so reopening the picker never shows
                // duplicates.
                objectItems.clear()
                objectItems.addAll(list)
                if (list.isEmpty()) objectError = "Няма налични обекти."
            } catch (e: Exception) {
                objectItems.clear()
                objectError = e.message ?: "Грешка при зареждане на обекти."
            } finally {
                objectLoading = false
            }
        }
    }

    fun selectObject(item: DeliveryObjectPick) {
        DeliveryRequestPreferences.setObject(getApplication(), item.id, item.name)
        objectId = item.id
        objectName = item.name
        objectPickerOpen = false
        clearMessages()
    }

    /**
     * The query text updates immediately, but the request waits 350 ms and is cancelled by the
     * next change. Typing "ab" then "abc" within that window sends only "abc", and fewer than two
     * trimmed characters clear results without any request.
     */
    fun onSearchQueryChanged(q: String) {
        searchQuery = q
        searchJob?.cancel()
        val trimmed = q.trim()
        if (trimmed.length < 2) {
            searchHits.clear()
            searchError = null
            searching = false
            return
        }
        searchJob = viewModelScope.launch {
            delay(350)
            runSearch(trimmed)
        }
    }

    /**
     * The limit is 30 hits per request.
     */
    private suspend fun runSearch(q: String) {
        searching = true
        searchError = null
        try {
            val hits = withContext(Dispatchers.IO) {
                val res = api.goods(q, 30)
                // Either "items" or "goods" is accepted. If neither is present, an empty array
                // leads to the "no goods found" message.
                val arr = res.optJSONArray("items") ?: res.optJSONArray("goods") ?: JSONArray()
                val out = mutableListOf<DeliveryGoodHit>()
                for (i in 0 until arr.length()) {
                    val g = arr.optJSONObject(i) ?: continue
                    val id = g.optInt("id", 0)
                    if (id <= 0) continue
                    val name = g.optString("name").ifBlank { "Стока #$id" }
                    out.add(
                        DeliveryGoodHit(
                            id = id,
                            name = name,
                            priceIn = g.optDouble("price_in", 0.0),
                            priceOut1 = g.optDouble("price_out1", 0.0),
                        )
                    )
                }
                out
            }
            searchHits.clear()
            searchHits.addAll(hits)
            if (hits.isEmpty()) searchError = "Няма намерени стоки."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            searchHits.clear()
            searchError = e.message ?: "Грешка при търсене."
        } finally {
            searching = false
        }
    }

    /**
     * A good already in the list gets one more unit instead of a second line. A quantity of 2.5
     * becomes "3.5", and a quantity of zero or below restarts at 1.
     */
    fun addGood(hit: DeliveryGoodHit) {
        clearMessages()
        val existing = lines.find { it.goodId == hit.id }
        if (existing != null) {
            val newQty = if (existing.qty > 0.0) existing.qty + 1.0 else 1.0
            existing.qtyText = formatQty(newQty)
        } else {
            // The line starts with the search result's price_out1 and may be refined by the
            // sale-price lookup below.
            val line = DeliveryLine(
                goodId = hit.id,
                name = hit.name,
                priceIn = hit.priceIn,
                priceOut = hit.priceOut1,
            )
            lines.add(line)
            // The ids are captured now, so the lookup uses the object and partner in effect when
            // the good was added.
            val oid = objectId
            val pid = partnerId
            viewModelScope.launch {
                val price = withContext(Dispatchers.IO) {
                    // Any failure yields 0.0, which keeps the price taken from the search hit.
                    runCatching { api.goodSalePrice(hit.id, oid, pid) }.getOrDefault(0.0)
                }
                // This writes to the line object even if the line was removed while the lookup
                // ran.
                if (price > 0.0) line.priceOut = price
            }
        }
        // The search is reset after each pick so the next good starts from an empty query.
        searchJob?.cancel()
        searchQuery = ""
        searchHits.clear()
        searchError = null
    }

    fun removeLine(line: DeliveryLine) {
        lines.remove(line)
    }

    /**
     * Checks run in order (running submission, user, configuration, quantities), and the first
     * failure sets errorMessage and stops.
     */
    fun submit() {
        if (submitting) return
        clearMessages()
        val userId = settings.cachedUserId
        if (userId <= 0) {
            errorMessage = "Липсва потребител. Направете „Тест връзка“ в Настройки."
            return
        }
        reloadConfig()
        if (!isConfigured()) {
            errorMessage = "Задайте обект и партньор в Настройки."
            return
        }
        // Lines with zero or negative quantity stay on screen but are not sent.
        val toSend = lines.filter { it.qty > 0.0 }
        if (toSend.isEmpty()) {
            errorMessage = "Добавете поне един ред с количество над 0."
            return
        }
        // One timestamp is shared by every row. Locale.US keeps the digits ASCII, and the device's
        // default time zone applies.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val payload = JSONArray()
        // Each line becomes a row carrying the same fixed header fields and its own good, quantity
        // and prices.
        toSend.forEachIndexed { idx, line ->
            val row = JSONObject()
                .put("operation_type", 12)
                .put("date", stamp)
                .put("object_id", objectId)
                .put("partner_id", partnerId)
                .put("operator_id", userId)
                .put("user_id", userId)
                .put("note", "")
                .put("good_id", line.goodId)
                .put("qtty", line.qty)
                .put("price_in", line.priceIn)
                .put("price_out", line.priceOut)
                .put("discount", 0)
                .put("lot", "NA")
                .put("lot_id", 1)
                .put("user_real_time", stamp)
            // Only the first row carries the client operation id.
            if (idx == 0) {
                row.put("client_op_id", UUID.randomUUID().toString())
            }
            payload.put(row)
        }
        // Set before launching, so a second tap is rejected by the guard at the top until the
        // request finishes.
        submitting = true
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { api.createOperation(payload) }
                // A positive document number is shown in the message, and zero falls back to the
                // plain confirmation.
                val docNumber = res.optDocumentNumber()
                successMessage = if (docNumber > 0) {
                    "Заявката е записана. Документ № $docNumber"
                } else {
                    "Заявката е записана."
                }
                // Lines are cleared only on success, so after an error the user can retry with the
                // same lines.
                lines.clear()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Грешка при запис."
            } finally {
                submitting = false
            }
        }
    }

    /**
     * Tries top-level "document_number", then "documentNumber", then "data.document_number", then
     * the first element of "items", and the first positive value wins. For
     * {"data":{"document_number":57}} the result is 57, and 0 means none was found.
     */
    private fun org.json.JSONObject.optDocumentNumber(): Int {
        var n = optInt("document_number", 0)
        if (n > 0) return n
        n = optInt("documentNumber", 0)
        if (n > 0) return n
        optJSONObject("data")?.let { d ->
            n = d.optInt("document_number", 0)
            if (n > 0) return n
        }
        optJSONArray("items")?.optJSONObject(0)?.let { firstItem ->
            n = firstItem.optInt("document_number", 0)
            if (n > 0) return n
        }
        return 0
    }

    companion object {
        /**
         * Whole values print without decimals, so 2.0 gives "2". Other values are rounded to three
         * decimals and trailing zeros and a bare dot are trimmed: 1.5 gives "1.5", 0.12345 gives
         * "0.123", and 2.9996 gives "3".
         */
        fun formatQty(v: Double): String {
            val l = v.toLong()
            if (v == l.toDouble()) return l.toString()
            return String.format(Locale.US, "%.3f", v).trimEnd('0').trimEnd('.')
        }
    }
}
