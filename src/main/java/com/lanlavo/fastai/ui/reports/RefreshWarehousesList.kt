/*
 * Builds the warehouse picker list. It calls register when no user id is cached, then reads
 * channel status to learn which objects may be shown. It lists those locations after an "Всички"
 * entry with id 0. Failed network calls fall back to empty data instead of throwing.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.optPositiveIntList
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun refreshWarehousesList(model: ReportsViewModel): List<WarehouseOption> {
    val c = ManagerApiClient(model.settings)
    if (model.settings.cachedUserId <= 0) {
        runCatching { c.register() }
    }
    val st = runCatching { c.status() }.getOrDefault(JSONObject())
    model.settings.applyChannelStatus(st)
    val objectIds = st.optPositiveIntList("object_ids")
    val objectScope = st.optString("object_scope", "none")
    val locs = runCatching { c.locations() }.getOrDefault(JSONArray())
    return buildList {
        add(WarehouseOption(0, "Всички"))
        val tail = buildList {
            for (i in 0 until locs.length()) {
                val obj = locs.optJSONObject(i) ?: continue
                val id = obj.optInt("id", 0)
                if (id <= 0) continue
                // Filtering applies only when the scope is not "all" and ids were sent; with ids
                // [3,5], locations 3, 4 and 5 keep 3 and 5.
                if (objectScope != "all" && objectIds.isNotEmpty() && id !in objectIds) continue
                val name = obj.optString("name").ifBlank { obj.optString("code") }.ifBlank { "Обект $id" }
                add(WarehouseOption(id, name))
            }
        }
        if (tail.size > 1) addAll(tail.sortedBy { it.id }) else addAll(tail)
    }
}
