/*
 * Talks to an OpenAI-style chat-completions endpoint over OkHttp and turns its JSON replies into
 * Kotlin results. Control runs from chat, through executeChat and executeWithRetry, to
 * postCompletions; simplePing skips executeChat and calls executeWithRetry directly. Every
 * successful reply has its usage passed to OpenAiCostEstimator, so each result carries a cost
 * estimate. HTTP 429 replies are retried after a pause, and other failures go straight back to the
 * caller. The companion builds the function-tool schema array that callers pass to chat, with
 * tool() deciding which parameters are required.
 */
package com.lanlavo.fastai.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request sends apiKey as a Bearer token. If no client is passed, each instance builds its
 * own OkHttpClient with a 30 s connect timeout and a 120 s read timeout, because replies can be
 * slow.
 */
class OpenAiClient(
    private val apiKey: String,
    private val model: String,
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * argumentsJson is the raw arguments string from the reply, not parsed. It is "{}" only when
     * the arguments field is missing, so callers still have to parse it and handle bad JSON.
     */
    data class ToolCall(val id: String, val name: String, val argumentsJson: String)

    /**
     * assistantText is null when the model only asked for tools. rawMessage is the untouched
     * message object of the first choice, including any tool_calls.
     */
    data class ChatResult(
        val assistantText: String?,
        val toolCalls: List<ToolCall>,
        val rawMessage: JSONObject,
        val estimatedCostUsd: Double = 0.0,
    )

    data class PingResult(val text: String, val estimatedCostUsd: Double)

    /**
     * Sends the whole conversation plus the tool schemas. tool_choice "auto" lets the model either
     * answer in text or return tool calls, and executeChat sorts out which one happened.
     */
    fun chat(messages: JSONArray, tools: JSONArray): ChatResult {
        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put("tools", tools)
            .put("tool_choice", "auto")

        return executeChat(body)
    }

    /**
     * A connectivity check: the system prompt plus a fixed Bulgarian user line that asks for a
     * one-sentence confirmation that all is OK.
     */
    fun simplePing(systemPrompt: String): PingResult {
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", systemPrompt))
            .put(
                JSONObject()
                    .put("role", "user")
                    .put("content", "Потвърди с едно кратко изречение на български, че си готов и всичко е ОК."),
            )
        // No tools are attached, so the model can only reply in text.
        val body = JSONObject().put("model", model).put("messages", messages)
        val response = executeWithRetry(body)
        val usage = response.optJSONObject("usage")
        val cost = OpenAiCostEstimator.estimateFromUsage(model, usage)
        // Only the first choice is read. getJSONArray and getJSONObject throw JSONException when
        // choices is missing or empty, or when message is missing. "(празен отговор)" means
        // "(empty reply)".
        val text = response.getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").optString("content", "(празен отговор)")
        return PingResult(text, cost)
    }

    /**
     * Parses the first choice into text, tool calls and cost. The raw message is kept so that a
     * tool-call turn can be handed back in full.
     */
    private fun executeChat(body: JSONObject): ChatResult {
        val response = executeWithRetry(body)
        val usage = response.optJSONObject("usage")
        val cost = OpenAiCostEstimator.estimateFromUsage(model, usage)
        val msg = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message")
        // isNull is true both for a missing key and for JSON null. Blank text is also mapped to
        // null, so a reply with only tool calls gives null and not "".
        val content = if (msg.isNull("content")) {
            null
        } else {
            msg.optString("content").takeIf { it.isNotBlank() }
        }
        // A message without tool_calls gives an empty list. Each entry must have an id and a
        // function.name, or getString throws and the whole reply is lost.
        val calls = mutableListOf<ToolCall>()
        val arr = msg.optJSONArray("tool_calls")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val tc = arr.getJSONObject(i)
                val fn = tc.getJSONObject("function")
                calls.add(
                    ToolCall(
                        id = tc.getString("id"),
                        name = fn.getString("name"),
                        argumentsJson = fn.optString("arguments", "{}"),
                    ),
                )
            }
        }
        return ChatResult(content, calls, msg, cost)
    }

    /**
     * Only ApiException with code 429 is retried. Any other code, and any IOException or
     * JSONException, escapes at once. With maxAttempts 4, attempts 0, 1 and 2 each sleep and then
     * retry; attempt 3 meets attempt >= 3 and rethrows. That makes at most four posts and three
     * sleeps.
     */
    private fun executeWithRetry(body: JSONObject, maxAttempts: Int = 4): JSONObject {
        var attempt = 0
        var lastError: ApiException? = null
        while (attempt < maxAttempts) {
            try {
                return postCompletions(body)
            } catch (e: ApiException) {
                lastError = e
                if (e.code != 429 || attempt >= maxAttempts - 1) throw e
                // Blocks the calling thread for the delay that the exception reports.
                Thread.sleep(e.retryAfterMs)
                attempt++
            }
        }
        // Reached only when maxAttempts is zero or less: the loop never runs, lastError is still
        // null, and a synthetic 429 is thrown.
        throw lastError ?: ApiException(429, "rate_limit")
    }

    /**
     * trimEnd strips every trailing slash before the path is added. For example, a base ending in
     * "/v1//" becomes ".../v1/chat/completions", with no double slash.
     */
    private fun postCompletions(body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response on every path. The body is read before the status check, so a
        // failed call reports the server's error text, or the HTTP reason phrase when that text is
        // blank.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, raw.ifBlank { resp.message })
            }
            // An empty or non-JSON body with a success status makes JSONObject throw
            // JSONException, which executeWithRetry does not retry.
            return JSONObject(raw)
        }
    }

    companion object {
        /**
         * Media type for the request body, with UTF-8 stated because prompts and tool descriptions
         * contain Cyrillic.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Builds a fresh array of 17 function tools on every call. The Bulgarian descriptions are
         * instructions to the model about which tool fits which question, such as Code versus
         * internal id and inclusive date ranges. Names here come back as ToolCall.name.
         */
        fun managerTools(): JSONArray {
            val tools = JSONArray()

            // path is the only property, so it is required.
            tools.put(
                tool(
                    "manager_get",
                    "GET четене от Мениджъра (/api/manager/… или /api/proxy/…). НЕ ползвай /api/proxy/sales/meta за имена на стоки — там са само заглавки на документи. За редове продажби със стока/партньор/мярка ползвай tool sales_lines.",
                    JSONObject()
                        .put("path", JSONObject().put("type", "string").put("description", "Пълен път с query, напр. /api/manager/goods?q=сирене")),
                ),
            )
            // body_json is skipped in tool(), so only path is required. The body travels as a JSON
            // string, not as a nested object.
            tools.put(
                tool(
                    "manager_post",
                    "POST към Manager /api/manager/* (запис — приложението ще поиска потвърждение).",
                    JSONObject()
                        .put("path", JSONObject().put("type", "string"))
                        .put("body_json", JSONObject().put("type", "string").put("description", "JSON тяло като низ")),
                ),
            )

            // Empty props yield an empty properties object and an empty required array, so the
            // model calls it with no arguments.
            tools.put(
                tool(
                    "list_locations",
                    "Списък складове/обекти с id и name. Ползвай при справка по име на склад.",
                    JSONObject(),
                ),
            )

            // date is required. object_id is optional through tool()'s exception list.
            tools.put(
                tool(
                    "work_hours",
                    "Работно време по потребител за календарен ден. Правило: първата операция през деня (MIN UserRealTime) = начало, последната (MAX UserRealTime) = край; minutes/hours = разликата. date: ДД.ММ.ГГГГ (предпочитано) или YYYY-MM-DD. НЕ ползвай sales_lines за присъствие/работни часове.",
                    JSONObject()
                        .put("date", JSONObject().put("type", "string").put("description", "Ден ДД.ММ.ГГГГ или YYYY-MM-DD"))
                        .put("object_id", JSONObject().put("type", "integer").put("description", "Опционален склад; 0/липсва = всички")),
                ),
            )

            // date_from and date_to are required. object_id and item_code are optional.
            tools.put(
                tool(
                    "sales_lines",
                    "Редове продажби като Microinvest „Справка продажби“: документ, дата, код, стока, партньор, к-во, мярка, цена, стойност. Филтрира по Operations.Date (колоната Дата), НЕ по UserRealTime. date_from и date_to са календарни дни ВКЛЮЧИТЕЛНО (август 2026: 01.08.2026 … 31.08.2026 или 2026-08-01 … 2026-08-31). object_id опционален (0/липсва = всички обекти). item_code опционален филтър (напр. 124).",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer").put("description", "ID на склада; 0 или липсва = всички"))
                        .put("date_from", JSONObject().put("type", "string").put("description", "Начало ДД.ММ.ГГГГ или YYYY-MM-DD (включително, по Date)"))
                        .put("date_to", JSONObject().put("type", "string").put("description", "Край ДД.ММ.ГГГГ или YYYY-MM-DD ВКЛЮЧИТЕЛНО (по Date)"))
                        .put("item_code", JSONObject().put("type", "string").put("description", "Код на стока = Goods.Code (напр. 124), НЕ good_id")),
                ),
            )

            // q is the only property and so is required.
            tools.put(
                tool(
                    "search_goods",
                    "Търсене на стоки по текст или по Code (код на стока). „код 124“ = Goods.Code, не ID. Върнатото id е вътрешно; към потребителя показвай Code.",
                    JSONObject().put("q", JSONObject().put("type", "string").put("description", "Име, баркод или Code на стока")),
                ),
            )

            tools.put(
                tool(
                    "search_partners",
                    "Търсене на партньори по име или Partners.Code. „код“ ≠ partner_id.",
                    JSONObject().put("q", JSONObject().put("type", "string")),
                ),
            )

            // object_id is required. partner_id and q are optional, so either can narrow the
            // search.
            tools.put(
                tool(
                    "open_debts",
                    "Неплатени/открити задължения за склад (справка „Неплатени задължения“). Връща клиент (partner_name), салдо, падеж, дни. НЕ ползвай sales_lines за салдо. По име: q или partner_id.",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer"))
                        .put("partner_id", JSONObject().put("type", "integer"))
                        .put("q", JSONObject().put("type", "string")),
                ),
            )

            // Both dates are required; object_id is optional.
            tools.put(
                tool(
                    "recapitulation",
                    "Рекапитулация за период: продажби, доставки, сторно, кредитни, каса, наличност (суми/броеве). date_from/date_to: ДД.ММ.ГГГГ или YYYY-MM-DD (включителни дни по Date).",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer").put("description", "0 или липсва = всички позволени обекти"))
                        .put("date_from", JSONObject().put("type", "string").put("description", "Начало ДД.ММ.ГГГГ или YYYY-MM-DD"))
                        .put("date_to", JSONObject().put("type", "string").put("description", "Край ДД.ММ.ГГГГ или YYYY-MM-DD (включително по Date)")),
                ),
            )

            // kind and both dates are required; object_id is optional.
            tools.put(
                tool(
                    "documents_meta",
                    "Заглавки на документи за период (като справки Доставки/Продажби/Сторно/Рекламация/Кредитни). kind: deliveries|sales|storno|reclamation|credit. За редове стоки ползвай sales_lines или document_lines. Дати: ДД.ММ.ГГГГ или YYYY-MM-DD.",
                    JSONObject()
                        .put("kind", JSONObject().put("type", "string"))
                        .put("object_id", JSONObject().put("type", "integer"))
                        .put("date_from", JSONObject().put("type", "string").put("description", "ДД.ММ.ГГГГ или YYYY-MM-DD"))
                        .put("date_to", JSONObject().put("type", "string").put("description", "ДД.ММ.ГГГГ или YYYY-MM-DD")),
                ),
            )

            // Unlike the other date tools, the description gives date_to as an exclusive end. Both
            // dates are required.
            tools.put(
                tool(
                    "settlements",
                    "Справка разплащания (плащания) за период — суми, партньор, начин на плащане. Дати: ДД.ММ.ГГГГ или YYYY-MM-DD (date_to е изключителен край за URT).",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer"))
                        .put("date_from", JSONObject().put("type", "string").put("description", "ДД.ММ.ГГГГ или YYYY-MM-DD"))
                        .put("date_to", JSONObject().put("type", "string").put("description", "ИЗКЛЮЧИТЕЛЕН край ДД.ММ.ГГГГ или YYYY-MM-DD")),
                ),
            )

            // object_id is required, matching the description; search is optional.
            tools.put(
                tool(
                    "stock_report",
                    "Наличност по склад (справка „Наличност“): код, име, к-во, мярка, стойност. Задължителен object_id.",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer"))
                        .put("search", JSONObject().put("type", "string")),
                ),
            )

            // Same shape and rules as stock_report: object_id is required and search is optional.
            tools.put(
                tool(
                    "expiring_lots",
                    "Партиди/срок на годност в склада (справка „Изтичащ срок“). Задължителен object_id.",
                    JSONObject()
                        .put("object_id", JSONObject().put("type", "integer"))
                        .put("search", JSONObject().put("type", "string")),
                ),
            )

            // Both operation_type and document_number are required.
            tools.put(
                tool(
                    "document_lines",
                    "Редове (артикули) на конкретен документ по operation_type + document_number. За анализ на съдържанието на продажба/доставка/сторно и т.н.",
                    JSONObject()
                        .put("operation_type", JSONObject().put("type", "integer"))
                        .put("document_number", JSONObject().put("type", "integer"))
                ),
            )

            // good_id is required; object_id is optional.
            tools.put(
                tool(
                    "store_qty",
                    "Наличност по good_id и опционален object_id.",
                    JSONObject()
                        .put("good_id", JSONObject().put("type", "integer"))
                        .put("object_id", JSONObject().put("type", "integer")),
                ),
            )

            // Only report_id is required. params is declared as a bare object with no inner
            // schema, so its keys are left to the description.
            tools.put(
                tool(
                    "custom_report",
                    "Microinvest Custom XML (Spravki\\Custom). Използвай само с известен report_id — НЕ викай предварително списък. Дневници: report_id=template_AccountigDoc, params={opertype:\"Дневник на Покупките\"|\"Дневник на Продажбите\", fdatata_from,fdatata_to, obekt:\"Не\"}. Други: templateGoodsWithoutOperations, UnsoldTypicalGoodsForPeriod, template_UnpaidDoc. Дати ДД.ММ.ГГГГ или YYYY-MM-DD. Код=Code. Предпочитай готови tools (sales_lines…) когато стигат.",
                    JSONObject()
                        .put("report_id", JSONObject().put("type", "string").put("description", "XML id без .xml"))
                        .put("params", JSONObject().put("type", "object").put("description", "Параметри на XML справката"))
                        .put("max_rows", JSONObject().put("type", "integer").put("description", "Default 300, макс 1000")),
                ),
            )

            // sql is required; max_rows is optional.
            tools.put(
                tool(
                    "microinvest_query",
                    "Произволен READ-ONLY SELECT (когато няма готов tool/XML). Само SELECT/WITH; Code≠ID. Предпочитай sales_lines / custom_report / open_debts.",
                    JSONObject()
                        .put("sql", JSONObject().put("type", "string").put("description", "SELECT … (без ; и без INSERT/UPDATE/DELETE)"))
                        .put("max_rows", JSONObject().put("type", "integer").put("description", "Опционално, default 300, макс 1000")),
                ),
            )

            return tools
        }

        /**
         * Builds one function tool. Each property key becomes required unless it is body_json or
         * appears in the per-tool exception list. The order of required follows props.keys().
         */
        private fun tool(name: String, description: String, props: JSONObject): JSONObject {
            val required = JSONArray()
            for (key in props.keys()) {
                if (key == "body_json") continue
                // Per-tool optional keys; every other property is marked required.
                if (
                    name == "sales_lines" && (key == "object_id" || key == "item_code") ||
                    name == "open_debts" && (key == "partner_id" || key == "q") ||
                    name == "custom_report" && (key == "params" || key == "max_rows") ||
                    name == "microinvest_query" && (key == "max_rows" || key == "params") ||
                    name == "stock_report" && key == "search" ||
                    name == "expiring_lots" && key == "search" ||
                    name == "work_hours" && key == "object_id" ||
                    name == "store_qty" && key == "object_id" ||
                    name == "recapitulation" && key == "object_id" ||
                    name == "documents_meta" && key == "object_id" ||
                    name == "settlements" && key == "object_id"
                ) continue
                required.put(key)
            }
            // Wraps name, description and parameters into the function-tool shape that the tools
            // field of a chat request takes.
            return JSONObject()
                .put("type", "function")
                .put(
                    "function",
                    JSONObject()
                        .put("name", name)
                        .put("description", description)
                        .put(
                            "parameters",
                            JSONObject()
                                .put("type", "object")
                                .put("properties", props)
                                .put("required", required),
                        ),
                )
        }
    }
}
