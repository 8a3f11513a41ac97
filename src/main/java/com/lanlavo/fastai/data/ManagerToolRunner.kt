/*
 * Replays saved Manager tool calls and joins each call's output into one text report. It can also
 * move the calls' dates to a relative period. For each call, run parses the JSON arguments and
 * lets applyPeriod overwrite the date fields for the chosen mode. It then normalizes the dates and
 * sends the call by name through execute to a shared ManagerApiClient. periodRange turns a mode
 * into an ISO start and an exclusive end. detectPeriodMode works out the mode from the first
 * sales_lines call, so a stored query can be rerun for the same relative period.
 */
package com.lanlavo.fastai.data

import com.lanlavo.fastai.util.AiDateNormalize
import org.json.JSONObject

/**
 * Изпълнява запазени tool-calls към Мениджъра.
 */
class ManagerToolRunner(private val settings: AppSettings) {

    fun run(tools: List<SavedToolCall>, periodMode: String): String {
        // An empty list returns a fixed message, not an empty string.
        if (tools.isEmpty()) return "Няма записани заявки към Мениджъра."
        // One client serves every call in this run.
        val client = ManagerApiClient(settings)
        val parts = ArrayList<String>()
        for ((i, call) in tools.withIndex()) {
            // A separator goes before every call except the first, so three calls give two
            // separators.
            if (i > 0) parts.add("———\n")
            val args = try {
                // Blank or malformed arguments become an empty object. A call that needs a key
                // then fails inside execute, and the catch below reports it.
                JSONObject(call.argumentsJson.ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject()
            }
            // Period values are written before normalization, so both saved and injected dates go
            // through normalizeToolArgs.
            applyPeriod(call.name, args, periodMode)
            AiDateNormalize.normalizeToolArgs(args)
            parts.add("▶ ${call.name}")
            // Any exception, such as a missing required argument, becomes an error line for that
            // call only, and the remaining calls still run.
            val data = try {
                execute(client, call.name, args)
            } catch (e: Exception) {
                "Грешка: ${e.message}"
            }
            // Each call's output is capped at 50,000 characters.
            parts.add(data.take(50_000))
        }
        return parts.joinToString("\n")
    }

    private fun execute(mgr: ManagerApiClient, name: String, args: JSONObject): String {
        // An absent or non-positive object_id becomes null, so 0 or -3 both give null. Branches
        // that use getInt("object_id") need the key and throw if it is missing.
        val objectId = args.optInt("object_id", 0).takeIf { it > 0 }
        return when (name) {
            "search_partners" -> mgr.partners(args.optString("q", "")).toString()
            "search_goods" -> mgr.goods(args.optString("q", "")).toString()
            "list_locations" -> mgr.locations().toString()
            "store_qty" -> mgr.storeQty(args.getInt("good_id"), objectId).toString()
            "open_debts" -> mgr.openDebtsFormatted(
                args.getInt("object_id"),
                args.optInt("partner_id", 0),
                args.optString("q", ""),
            )
            "settlements" -> mgr.settlementsFormatted(objectId, args.getString("date_from"), args.getString("date_to"))
            "sales_lines" -> mgr.salesLines(
                objectId,
                args.getString("date_from"),
                args.getString("date_to"),
                itemCode = args.optString("item_code", ""),
            )
            "recapitulation" -> mgr.recapitulationFormatted(objectId, args.getString("date_from"), args.getString("date_to"))
            "stock_report" -> mgr.stockReportFormatted(args.getInt("object_id"), args.optString("search", ""))
            "documents_meta" -> mgr.documentsMetaFormatted(
                args.getString("kind"),
                objectId,
                args.getString("date_from"),
                args.getString("date_to"),
            )
            "work_hours" -> mgr.workHours(args.getString("date"), objectId)
            "expiring_lots" -> mgr.expiringLotsFormatted(args.getInt("object_id"), args.optString("search", ""))
            "document_lines" -> mgr.documentLinesFormatted(
                args.getInt("operation_type"),
                args.getInt("document_number"),
            )
            "manager_get" -> mgr.call("GET", AiDateNormalize.normalizeQueryPath(args.getString("path")), null)
            "microinvest_query" -> mgr.microinvestQuery(
                args.getString("sql"),
                args.optInt("max_rows", 500).takeIf { it > 0 } ?: 500,
            )
            "custom_report" -> mgr.customReport(
                args.getString("report_id"),
                args.optJSONObject("params") ?: JSONObject(),
                args.optInt("max_rows", 300).takeIf { it > 0 } ?: 300,
            )
            else -> JSONObject().put("error", "Unsupported tool $name").toString()
        }
    }

    private fun applyPeriod(toolName: String, args: JSONObject, periodMode: String) {
        // A "fixed" or blank mode keeps the saved dates. An unknown mode also returns here,
        // because periodRange gives null for it.
        if (periodMode == "fixed" || periodMode.isBlank()) return
        val (from, toEx) = periodRange(periodMode) ?: return
        when (toolName) {
            "settlements" -> {
                // settlements gets the exclusive end unchanged, so for "today" date_to is
                // tomorrow.
                args.put("date_from", from)
                args.put("date_to", toEx)
            }
            "sales_lines", "documents_meta", "recapitulation" -> {
                args.put("date_from", from)
                // These take an inclusive end (by Date), so one day is subtracted. For "today",
                // date_to becomes today.
                args.put("date_to", java.time.LocalDate.parse(toEx).minusDays(1).toString())
            }
            "work_hours" -> {
                // work_hours takes a single day, which is the period start.
                args.put("date", from)
            }
            "manager_get" -> {
                val path = args.optString("path")
                // The path is rewritten only when it already has a date parameter; other paths
                // stay as saved.
                if (path.contains("user_real_time_from") || path.contains("date_from") || path.contains("date=")) {
                    args.put("path", rewritePathDates(path, from, toEx))
                }
            }
        }
    }

    companion object {
        /**
         * Returns an ISO start and an exclusive end. "today" gives today to tomorrow, and
         * "yesterday" gives yesterday to today. "week" gives this week's Monday (today, if today
         * is Monday) to tomorrow. Any other mode gives null.
         */
        fun periodRange(mode: String): Pair<String, String>? {
            val today = java.time.LocalDate.now()
            return when (mode) {
                "today" -> today.toString() to today.plusDays(1).toString()
                "yesterday" -> today.minusDays(1).toString() to today.toString()
                "week" -> {
                    val monday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
                    monday.toString() to today.plusDays(1).toString()
                }
                else -> null
            }
        }

        fun detectPeriodMode(tools: List<SavedToolCall>): String {
            // Only the first sales_lines call decides the mode, and with no such call the mode is
            // "fixed".
            val salesCall = tools.firstOrNull { it.name == "sales_lines" } ?: return "fixed"
            val args = try {
                JSONObject(salesCall.argumentsJson)
            } catch (_: Throwable) {
                return "fixed"
            }
            // The chat saves the AI's own dates (DD.MM.YYYY or ISO) with an inclusive end.
            val from = AiDateNormalize.toIsoDate(args.optString("date_from")) ?: return "fixed"
            val to = AiDateNormalize.toIsoDate(args.optString("date_to")) ?: return "fixed"
            val today = java.time.LocalDate.now()
            val monday = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
            return when {
                // Saved ends are inclusive, so they are compared with today and not with
                // periodRange's exclusive end. Any other span, such as two days ending yesterday,
                // stays "fixed".
                from == today.toString() && to == today.toString() -> "today"
                from == today.minusDays(1).toString() && to == today.minusDays(1).toString() -> "yesterday"
                from == monday.toString() && to == today.toString() -> "week"
                else -> "fixed"
            }
        }

        private fun rewritePathDates(path: String, from: String, toEx: String): String {
            var p = path
            // Each value runs up to the next '&' or the end of the path, and only the value is
            // replaced.
            p = p.replace(Regex("user_real_time_from=[^&]*"), "user_real_time_from=$from")
            // The "_to" parameters get the exclusive end, the same as settlements.
            p = p.replace(Regex("user_real_time_to=[^&]*"), "user_real_time_to=$toEx")
            p = p.replace(Regex("date_from=[^&]*"), "date_from=$from")
            p = p.replace(Regex("date_to=[^&]*"), "date_to=$toEx")
            // A bare date= is replaced only after '?' or '&', so date_from= and date_to= are left
            // alone, and $1 keeps that separator.
            if (p.contains("work-hours") || p.contains(Regex("([?&])date="))) {
                p = p.replace(Regex("([?&])date=[^&]*"), "$1date=$from")
            }
            return p
        }
    }
}
