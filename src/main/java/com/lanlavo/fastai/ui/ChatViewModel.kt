/*
 * Runs a chat in which an OpenAI model answers by calling Manager tools. User text goes from
 * sendUserMessage to runAgentTurn, which puts a system prompt at the head of the conversation
 * JSON. It then loops in continueAfterTools, sending the conversation to the model and running
 * each tool call it returns. Read tools run at once on the IO dispatcher and their results go back
 * as tool messages; a manager_post call is parked in pendingWrite and the loop stops until
 * confirmPendingWrite answers it and resumes. Two histories, messages for the UI and conversation
 * for the model, are saved through ChatStore after each change and restored in init, while each
 * model call's estimated cost feeds the 90% snackbar, the 95% banner and the hard stop at 100% of
 * the limit.
 */
package com.lanlavo.fastai.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ChatStore
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.ManagerToolRunner
import com.lanlavo.fastai.data.OpenAiClient
import com.lanlavo.fastai.data.PersonalReport
import com.lanlavo.fastai.data.PersonalReportsStore
import com.lanlavo.fastai.data.SavedToolCall
import com.lanlavo.fastai.data.optPositiveIntList
import com.lanlavo.fastai.util.AiDateNormalize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    internal val settings = AppSettings(app)
    private val chatStore = ChatStore(app)
    private val personalStore = PersonalReportsStore(app)
    /**
     * UI transcript; the code here adds entries with role "user", "assistant" or "pending_write",
     * and only assistant entries made by continueAfterTools carry recipeTools and sourceQuestion.
     */
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()
    var input by mutableStateOf("")
    var busy by mutableStateOf(false)
    /**
     * This readiness text is replaced almost at once, because init calls refreshSpendUi, which
     * ends by writing the spend summary into statusLine.
     */
    var statusLine by mutableStateOf(if (settings.isChatEnabled) "Готов" else "Чат неактивен — нужни са AI ключ и OpenAI в Настройки")
    /**
     * Non-null only while a manager_post call waits for the user; executeTool sets it and
     * confirmPendingWrite clears it before running the write, so a second tap returns early.
     */
    var pendingWrite by mutableStateOf<PendingWrite?>(null)
        private set
    /**
     * Read tool calls made during the current turn, in call order; they are copied into the final
     * assistant message as its recipeTools and then cleared, so a saved report can replay them
     * without the model.
     */
    private val turnTools = mutableListOf<SavedToolCall>()
    /**
     * Kept across a pending write, so the reply produced after confirmation still records the
     * question that started the turn.
     */
    private var turnQuestion = ""

    /**
     * One-off text shown when spend first reaches 90% of the limit; null means nothing to show.
     */
    var snackbar90 by mutableStateOf<String?>(null)
        private set
    var banner95Visible by mutableStateOf(false)
        private set
    var banner95Text by mutableStateOf("")
        private set

    /**
     * The cached prompt is reused only while systemPromptVersion equals SYSTEM_PROMPT_VERSION;
     * setting the version to 0 forces a rebuild on the next turn.
     */
    private var systemPromptCached: String? = null
    private var systemPromptVersion: Int = 0
    /**
     * Messages in OpenAI chat format (system, user, raw assistant messages and tool results). It
     * is a val mutated in place, so clearing and restoring remove entries one by one instead of
     * assigning a new array.
     */
    internal val conversation = JSONArray()

    /**
     * Restore comes first so the transcript is back before the spend UI is refreshed; fromInit
     * re-opens the 95% banner on each start but keeps the 90% snackbar from appearing at launch.
     */
    init {
        restoreChat()
        refreshSpendUi(fromInit = true)
    }

    /** Пълна история (user + assistant) като текст. */
    fun chatHistoryPlainText(): String {
        // Only user and assistant entries are exported, so pending_write prompts are left out; an
        // empty transcript yields an empty string.
        if (messages.isEmpty()) return ""
        return messages
            .filter { it.role == "user" || it.role == "assistant" }
            .joinToString("\n\n") { m ->
                val who = if (m.role == "user") "Вие" else "FastBoss"
                "$who:\n${m.text}"
            }
    }

    /**
     * Both histories are emptied together with the cached prompt, so the next turn asks the
     * Manager for its status again; the pending write is dropped with the conversation that held
     * its call.
     */
    fun clearChat() {
        messages.clear()
        while (conversation.length() > 0) conversation.remove(0)
        systemPromptCached = null
        pendingWrite = null
        chatStore.clear()
        refreshSpendUi()
    }

    fun dismissSnackbar90() {
        snackbar90 = null
    }

    fun dismissBanner95() {
        banner95Visible = false
    }

    /**
     * Turns the spend ratio into warnings. Example: spent 9.6 and limit 10 give ratio 0.96 and pct
     * 96, so the banner text reads about 96%. A null ratio hides both warnings. pct is capped at
     * 999 so a far-exceeded limit still formats in three digits.
     */
    fun refreshSpendUi(fromInit: Boolean = false) {
        val ratio = settings.spendRatio() ?: run {
            snackbar90 = null
            banner95Visible = false
            updateStatusSpend()
            return
        }
        val pct = (ratio * 100.0).coerceAtMost(999.0)
        val spent = settings.spentUsd
        val limit = settings.spendLimitUsd
        when {
            // Reaching 95% also marks the 90% warning as given, so falling back into the 90–95%
            // band never brings up the snackbar afterwards.
            ratio >= 0.95 -> {
                settings.warned90 = true
                banner95Text =
                    "Внимание: използвани са ~${"%.0f".format(pct)}% от лимита (${"%.4f".format(spent)} / ${"%.2f".format(limit)} USD)."
                // The banner opens once per warned95 flag during a session, but on every start
                // while spend stays at or above 95%.
                if (!settings.warned95 || fromInit) {
                    settings.warned95 = true
                    banner95Visible = true
                }
                snackbar90 = null
            }
            // Between 90% and 95% the snackbar is raised only once per warned90 flag and never
            // during init.
            ratio >= 0.90 -> {
                if (!fromInit && !settings.warned90) {
                    settings.warned90 = true
                    snackbar90 =
                        "Използвани са ~${"%.0f".format(pct)}% от AI лимита (${"%.4f".format(spent)} / ${"%.2f".format(limit)} USD)."
                }
            }
            else -> banner95Visible = false
        }
        updateStatusSpend()
    }

    /**
     * A limit of zero or less is shown as no limit. Example: spent 0.01234 with limit 5 gives
     * "Разход ~0.0123 / 5.00 USD".
     */
    private fun updateStatusSpend() {
        val limit = settings.spendLimitUsd
        val spent = settings.spentUsd
        statusLine = if (limit > 0) {
            "Разход ~${"%.4f".format(spent)} / ${"%.2f".format(limit)} USD"
        } else {
            "Разход ~${"%.4f".format(spent)} USD (без лимит)"
        }
    }

    /**
     * Zero or negative costs are ignored, so a call without usage data does not refresh the
     * warnings.
     */
    internal fun recordSpend(usd: Double) {
        if (usd <= 0) return
        settings.addSpend(usd)
        refreshSpendUi()
    }

    /**
     * Callers show the exception message to the user. Example: spent 10.0 against limit 10.0 gives
     * ratio 1.0, so it throws; with no ratio from settings it never throws.
     */
    private fun ensureUnderLimitOrThrow() {
        val ratio = settings.spendRatio() ?: return
        if (ratio >= 1.0) {
            val spent = "%.4f".format(settings.spentUsd)
            val limit = "%.2f".format(settings.spendLimitUsd)
            throw IllegalStateException(
                "Достигнат е лимитът за AI разход ($spent / $limit USD). " +
                    "Увеличете лимита или нулирайте брояча в Настройки.",
            )
        }
    }

    /**
     * Blank input or a running turn is ignored. When chat is disabled or the limit is hit, the
     * input is kept so the user can retry, and it is cleared only once the turn really starts.
     */
    fun sendUserMessage() {
        val text = input.trim()
        if (text.isEmpty() || busy) return
        if (!settings.isChatEnabled) {
            messages += ChatMessage(
                role = "assistant",
                text = "Чатът е неактивен. В Настройки въведете AI ключ (Мениджър) и OpenAI API ключ. " +
                    "Справки и разплащания работят без OpenAI.",
            )
            persistChat()
            return
        }
        // Checked here as well as in runAgentTurn, so an over-limit send neither clears the input
        // nor adds the user's message.
        try {
            ensureUnderLimitOrThrow()
        } catch (e: Exception) {
            messages += ChatMessage(role = "assistant", text = e.message ?: "Лимитът е достигнат.")
            persistChat()
            refreshSpendUi()
            return
        }
        input = ""
        messages += ChatMessage(role = "user", text = text)
        persistChat()
        // viewModelScope runs on Dispatchers.Main.immediate, so runAgentTurn sets busy before this
        // call returns and a quick second send is ignored.
        viewModelScope.launch { runAgentTurn(text) }
    }

    /** Записва AI отговор като лична справка. */
    fun saveAsPersonalReport(messageId: String, title: String): String {
        // Returns a status string for the UI; saveSelectedAsPersonalReports detects success by the
        // "Записано" prefix, so that wording must stay in sync.
        val msg = messages.firstOrNull { it.id == messageId } ?: return "Съобщението не е намерено."
        if (msg.role != "assistant") return "Може да се запише само AI отговор."
        val tools = saveableRecipeTools(msg)
        // Replies that used only manager_post, or no tools, have nothing to replay and are
        // refused.
        if (tools.isEmpty()) return "Този отговор няма заявки към Мениджъра — няма какво да се преизпълни без AI."
        // Title fallback: a blank title uses the first 60 characters of the source question, and a
        // blank question uses the default name.
        val name = title.trim().ifBlank {
            msg.sourceQuestion.take(60).ifBlank { "Лична справка" }
        }
        val report = PersonalReport(
            title = name,
            sourceQuestion = msg.sourceQuestion,
            tools = tools,
            periodMode = ManagerToolRunner.detectPeriodMode(tools),
        )
        personalStore.add(report)
        return "Записано в Лични справки: $name"
    }

    fun canSaveAsPersonalReport(msg: ChatMessage): Boolean = saveableRecipeTools(msg).isNotEmpty()

    /** Tools за запис: без manager_post; list_locations отпада, освен ако не остава нищо друго. */
    fun saveableRecipeTools(msg: ChatMessage): List<SavedToolCall> {
        if (msg.role != "assistant") return emptyList()
        val readTools = msg.recipeTools.filter { it.name != "manager_post" }
        val filtered = readTools.filter { it.name != "list_locations" }
        return filtered.ifEmpty { readTools }
    }

    /**
     * Bulk save (избрани AI отговори с Мениджър-tools).
     * Ако е един отговор и даден [titleOverride] — ползва него. При няколко — първите 60 знака от въпрос за всеки.
     */
    fun saveSelectedAsPersonalReports(
        messageIds: Set<String>,
        titleOverride: String? = null,
    ): String {
        // Targets follow transcript order, not the order of the selected ids.
        val targets = messages.filter { it.id in messageIds && canSaveAsPersonalReport(it) }
        if (targets.isEmpty()) return "Няма избран AI отговор със заявки към Мениджъра за лична справка."
        // With one target and a given title the single-save path is used directly, so a blank
        // override still falls back to the question text there.
        if (targets.size == 1 && titleOverride != null) {
            return saveAsPersonalReport(targets.first().id, titleOverride)
        }
        val single = targets.size == 1
        val singleWithTitle = single && titleOverride != null
        var saved = 0
        // Each target gets the first 60 characters of its own question as title; a success is
        // counted by the prefix of the returned status.
        for (msg in targets) {
            val t = when {
                singleWithTitle && titleOverride!!.isNotBlank() -> titleOverride.trim()
                else -> msg.sourceQuestion.take(60).ifBlank { "Лична справка" }
            }
            if (saveAsPersonalReport(msg.id, t).startsWith("Записано")) saved++
        }
        return when {
            saved == 0 -> "Неуспешен запис в Лични справки."
            saved == 1 -> "Записано в Лични справки."
            else -> "Записани $saved лични справки."
        }
    }

    fun countSaveableSelected(messageIds: Set<String>): Int =
        messages.count { it.id in messageIds && canSaveAsPersonalReport(it) }

    fun firstSaveableSelected(messageIds: Set<String>): ChatMessage? =
        messages.firstOrNull { it.id in messageIds && canSaveAsPersonalReport(it) }

    /**
     * pendingWrite is cleared before the coroutine starts, so repeated taps return early. Approval
     * runs ConfirmPendingWriteCall on the IO dispatcher; refusal produces a tool result such as
     * {"cancelled":true,"message":…}. Either way the result is answered to the held call's id and
     * the model loop resumes so it can reply.
     */
    fun confirmPendingWrite(approve: Boolean) {
        val pw = pendingWrite ?: return
        pendingWrite = null
        viewModelScope.launch {
            busy = true
            try {
                val result = if (approve) {
                    withContext(Dispatchers.IO) { ConfirmPendingWriteCall(this@ChatViewModel, pw)() }
                } else {
                    JSONObject().put("cancelled", true)
                        .put("message", "Потребителят отказа записа.").toString()
                }
                messages += ChatMessage(
                    role = "assistant",
                    text = if (approve) "Записът е изпълнен." else "Записът е отказан.",
                )
                persistChat()
                // The tool result must be in the conversation before the loop resumes, because the
                // chat API expects an answer for each tool call id in the last assistant message.
                appendToolResult(pw.toolCallId, result)
                continueAfterTools()
            } catch (e: Exception) {
                messages += ChatMessage(role = "assistant", text = "Грешка: ${e.message}")
                persistChat()
            } finally {
                busy = false
            }
        }
    }

    /** Тест на връзката от Настройки. */
    suspend fun testConnectionForSettings(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val client = ManagerApiClient(settings)
            val info = client.info()
            val dbName = info.optString("database_name", "—")
            // Device registration failing is reported as a failure even though the Manager
            // answered.
            val deviceJson = try {
                client.resolveDevice()
            } catch (e: Exception) {
                return@withContext false to "Мениджър: OK ($dbName), но регистрацията на устройството неуспешна: ${e.message ?: e}"
            }
            settings.applyDeviceResolve(deviceJson)
            val devId = settings.cachedDeviceId.ifBlank { "—" }
            val devValid = deviceJson.optBoolean("valid", false)
            val devMsg = deviceJson.optString("message", "").trim()
            val devPart = buildString {
                append("DeviceID=").append(devId)
                if (!devValid && devMsg.isNotBlank()) append(" (").append(devMsg).append(')')
            }
            // Without an AI key the channel readiness is cleared, which keeps chat off, but the
            // test itself passes.
            if (settings.managerAiToken.isBlank()) {
                settings.clearChannelReadyOnly()
                return@withContext true to "Мениджър: OK (база: $dbName). $devPart. Чатът е изключен (няма AI ключ)."
            }
            // register and status are treated as one step; if either throws, the key is taken as
            // invalid here.
            val status = try {
                client.register()
                client.status()
            } catch (e: Exception) {
                settings.clearChannelReadyOnly()
                return@withContext true to "Мениджър: OK (база: $dbName). $devPart. AI ключът не е валиден тук — чатът е изключен."
            }
            settings.applyChannelStatus(status)
            // Blocked controls are fetched only for a known user id, and any failure is ignored so
            // it cannot fail the test.
            runCatching {
                if (settings.cachedUserId > 0) settings.storeBlockedControls(client.userSecurity(settings.cachedUserId))
            }
            val ready = status.optBoolean("ready")
            val msg = status.optString("message", "")
            var summary = "Мениджър: OK ($dbName). $devPart. Канал ready=$ready. " + if (msg.isNotBlank()) msg else ""
            if (!ready) {
                return@withContext true to "$summary Чатът е изключен, докато AI каналът не е готов в Мениджъра."
            }
            if (settings.openAiApiKey.isBlank()) {
                return@withContext true to "$summary Чатът е изключен (няма OpenAI ключ)."
            }
            // Capabilities are required (a failure ends in the outer catch), while locations and
            // playbook fall back to empty values.
            val caps = client.capabilities()
            val locations = runCatching { client.locations() }.getOrDefault(JSONArray())
            val playbookText = runCatching { client.playbook().optString("prompt_text") }.getOrDefault("")
            val prompt = buildSystemPrompt(caps, status, locations, playbookText)
            // The prompt built here is cached, so the first chat turn reuses it instead of calling
            // the Manager again.
            systemPromptCached = prompt
            systemPromptVersion = SYSTEM_PROMPT_VERSION
            val oa = OpenAiClient(settings.openAiApiKey, settings.resolvedOpenAiModel(), settings.openAiBaseUrl)
            val ping = oa.simplePing(prompt)
            // recordSpend writes Compose state, so it is switched to the main thread from the IO
            // block.
            withContext(Dispatchers.Main) {
                recordSpend(ping.estimatedCostUsd)
            }
            summary += " AI: ${ping.text.trim()} Връзката е ОК."
            ping.text.isNotBlank() to summary
        } catch (e: Exception) {
            false to (e.message ?: e.toString())
        }
    }

    /**
     * Sets up a new turn: tool log and question reset, limit checked again, system prompt placed
     * before the user message so it stays first. Any failure, including the limit, becomes an
     * assistant "Грешка" message, and busy is reset in finally even when a write is left pending.
     */
    private suspend fun runAgentTurn(userText: String) {
        busy = true
        turnTools.clear()
        turnQuestion = userText
        try {
            ensureUnderLimitOrThrow()
            ensureSystemPrompt()
            conversation.put(
                JSONObject().put("role", "user").put("content", userText),
            )
            persistChat()
            continueAfterTools()
        } catch (e: Exception) {
            messages += ChatMessage(role = "assistant", text = "Грешка: ${e.message ?: e}")
            persistChat()
        } finally {
            busy = false
        }
    }

    /**
     * Makes up to MAX_TOOL_ROUNDS model calls. With 6 the guard takes the values 1 to 6, so six
     * calls happen and the status shows steps 2 to 6. Each round checks the limit, calls the model
     * on the IO dispatcher, records the cost, appends the raw reply, and then either ends the turn
     * or runs the returned tools.
     */
    private suspend fun continueAfterTools() {
        val oa = OpenAiClient(settings.openAiApiKey, settings.resolvedOpenAiModel(), settings.openAiBaseUrl)
        val tools = OpenAiClient.managerTools()

        var guard = 0
        while (guard++ < MAX_TOOL_ROUNDS) {
            ensureUnderLimitOrThrow()
            // The first round leaves statusLine as the spend text set earlier.
            statusLine = if (guard > 1) "Работи… (стъпка $guard)" else statusLine
            val result = withContext(Dispatchers.IO) {
                oa.chat(conversation, tools)
            }
            // Cost is recorded right after each call, so the limit check at the top of the next
            // round already counts it.
            recordSpend(result.estimatedCostUsd)
            // The raw message is appended unchanged so its tool_calls ids match the tool messages
            // that follow.
            conversation.put(result.rawMessage)

            // A reply without tool calls ends the turn; blank text is shown as a placeholder, and
            // the turn's read tools become the message's recipe.
            if (result.toolCalls.isEmpty()) {
                val text = result.assistantText?.trim().orEmpty()
                messages += ChatMessage(
                    role = "assistant",
                    text = text.ifEmpty { "(няма текст)" },
                    recipeTools = turnTools.toList(),
                    sourceQuestion = turnQuestion,
                )
                turnTools.clear()
                persistChat()
                return
            }

            // Tools run one at a time in the model's order; only manager_post makes executeTool
            // return false.
            for ((i, tc) in result.toolCalls.withIndex()) {
                val cont = executeTool(tc)
                if (!cont) {
                    // The calls after a held write are not run, but each still needs a tool result.
                    result.toolCalls.drop(i + 1).forEach {
                        appendToolResult(it.id, JSONObject().put("error", "Not run: a write is waiting for confirmation.").toString())
                    }
                    // persistChat passes only messages and conversation to ChatStore, so
                    // pendingWrite itself is not part of what is saved here.
                    persistChat()
                    return
                }
            }
            persistChat()
        }
        // Reached only when all rounds still asked for tools; the tools gathered so far are kept
        // with the stop message.
        messages += ChatMessage(
            role = "assistant",
            text = "Спрях след твърде много tool стъпки.",
            recipeTools = turnTools.toList(),
            sourceQuestion = turnQuestion,
        )
        turnTools.clear()
        persistChat()
    }

    /** @return true ако цикълът продължава */
    private suspend fun executeTool(tc: OpenAiClient.ToolCall): Boolean {
        val args = try {
            JSONObject(tc.argumentsJson.ifBlank { "{}" })
        } catch (_: Exception) {
            JSONObject()
        }
        return when (tc.name) {
            "manager_post" -> {
                val path = args.optString("path")
                val bodyJson = args.optString("body_json", "{}")
                pendingWrite = PendingWrite(
                    toolCallId = tc.id,
                    path = path,
                    bodyJson = bodyJson,
                    summary = "POST $path\n$bodyJson",
                )
                messages += ChatMessage(
                    role = "pending_write",
                    text = "AI иска да запише в базата:\n${pendingWrite!!.summary}\n\nПотвърдете или откажете.",
                )
                busy = false
                false
            }
            else -> {
                // Logged before it runs, so a call that fails is still part of the saved recipe.
                turnTools += SavedToolCall(tc.name, args.toString())
                val executed = withContext(Dispatchers.IO) {
                    // Exceptions become {"error": …} JSON so the model sees the failure and the
                    // loop goes on.
                    try {
                        runReadTool(tc.name, args)
                    } catch (e: Exception) {
                        JSONObject().put("error", e.message ?: e.toString()).toString()
                    }
                }
                appendToolResult(tc.id, executed)
                true
            }
        }
    }

    /**
     * Works on a copy made through toString, so the args already stored in turnTools keep the
     * model's form. Required fields read with getString or getInt throw when missing, and
     * executeTool turns that into an error result. A missing or non-positive object_id becomes
     * null, and max_rows of zero or less becomes 300.
     */
    private fun runReadTool(name: String, argsIn: JSONObject): String {
        val args = AiDateNormalize.normalizeToolArgs(
            JSONObject(argsIn.toString()),
        )
        val client = ManagerApiClient(settings)
        return when (name) {
            "sales_lines" -> client.salesLines(
                objectId = args.optInt("object_id", 0).takeIf { it > 0 },
                dateFrom = args.getString("date_from"),
                dateTo = args.getString("date_to"),
                itemCode = args.optString("item_code"),
            )
            "recapitulation" -> client.recapitulationFormatted(
                objectId = args.optInt("object_id", 0).takeIf { it > 0 },
                dateFrom = args.getString("date_from"),
                dateTo = args.getString("date_to"),
            )
            "documents_meta" -> client.documentsMetaFormatted(
                kind = args.getString("kind"),
                objectId = args.optInt("object_id", 0).takeIf { it > 0 },
                dateFrom = args.getString("date_from"),
                dateTo = args.getString("date_to"),
            )
            "settlements" -> client.settlementsFormatted(
                objectId = args.optInt("object_id", 0).takeIf { it > 0 },
                dateFrom = args.getString("date_from"),
                dateTo = args.getString("date_to"),
            )
            "document_lines" -> client.documentLinesFormatted(
                operationType = args.getInt("operation_type"),
                documentNumber = args.getInt("document_number"),
            )
            "stock_report" -> client.stockReportFormatted(
                objectId = args.getInt("object_id"),
                search = args.optString("search"),
            )
            "expiring_lots" -> client.expiringLotsFormatted(
                objectId = args.getInt("object_id"),
                search = args.optString("search"),
            )
            "open_debts" -> client.openDebtsFormatted(
                objectId = args.getInt("object_id"),
                partnerId = args.optInt("partner_id", 0),
                q = args.optString("q"),
            )
            "work_hours" -> client.workHours(
                date = args.getString("date"),
                objectId = args.optInt("object_id", 0).takeIf { it > 0 },
            )
            "microinvest_query" -> client.microinvestQuery(
                sql = args.getString("sql"),
                maxRows = args.optInt("max_rows", 300).takeIf { it > 0 } ?: 300,
            )
            "custom_report" -> client.customReport(
                reportId = args.getString("report_id"),
                params = args.optJSONObject("params") ?: JSONObject(),
                maxRows = args.optInt("max_rows", 300).takeIf { it > 0 } ?: 300,
            )
            "list_locations" -> client.locations().toString()
            "search_goods" -> client.goods(args.optString("q")).toString()
            "search_partners" -> {
                // Accepts the partner query under either q or name.
                val q = args.optString("q").ifBlank { args.optString("name") }
                client.partners(q).toString()
            }
            "store_qty" -> client.storeQty(
                args.getInt("good_id"),
                args.optInt("object_id", 0).takeIf { it > 0 },
            ).toString()
            "manager_get" -> {
                val path = args.getString("path")
                // Free GET requests are sent with a null body after their path goes through
                // normalizeQueryPath.
                client.call("GET", AiDateNormalize.normalizeQueryPath(path), null)
            }
            else -> JSONObject().put("error", "Unknown tool $name").toString()
        }
    }

    /**
     * Content is cut to 24,000 characters; for example, a 30,000-character report keeps only its
     * first 24,000.
     */
    private fun appendToolResult(toolCallId: String, content: String) {
        conversation.put(
            JSONObject()
                .put("role", "tool")
                .put("tool_call_id", toolCallId)
                .put("content", content.take(24_000)),
        )
    }

    private suspend fun ensureSystemPrompt() {
        // A prompt cached by the connection test is still put into the conversation below.
        if (systemPromptCached == null || systemPromptVersion != SYSTEM_PROMPT_VERSION) withContext(Dispatchers.IO) {
            val client = ManagerApiClient(settings)
            // Each Manager call is wrapped so a failure gives an empty default and a prompt is
            // still built from what did arrive.
            runCatching { client.register() }
            val statusCall = runCatching { client.status() }
            val status = statusCall.getOrDefault(JSONObject())
            settings.applyChannelStatus(status)
            val caps = runCatching { client.capabilities() }.getOrDefault(JSONObject())
            val locations = runCatching { client.locations() }.getOrDefault(JSONArray())
            val playbookText = runCatching { client.playbook().optString("prompt_text") }.getOrDefault("")
            systemPromptCached = buildSystemPrompt(caps, status, locations, playbookText)
            // Without the Manager's status the prompt is built again on the next turn.
            systemPromptVersion = if (statusCall.isSuccess) SYSTEM_PROMPT_VERSION else 0
        }
        // Three cases: an existing system message at index 0 has its content replaced; an empty
        // conversation gets one added; any other conversation gets one inserted at the front.
        // Example: a restored [user, assistant] becomes [system, user, assistant].
        val prompt = systemPromptCached ?: return
        val first = conversation.optJSONObject(0)
        if (first != null && first.optString("role") == "system") {
            first.put("content", prompt)
        } else if (conversation.length() == 0) {
            conversation.put(JSONObject().put("role", "system").put("content", prompt))
        } else {
            // JSONArray has no insert at an index, so the array is rebuilt and copied back into
            // the same conversation object.
            val rebuilt = JSONArray()
            rebuilt.put(JSONObject().put("role", "system").put("content", prompt))
            for (i in 0 until conversation.length()) rebuilt.put(conversation.get(i))
            while (conversation.length() > 0) conversation.remove(0)
            for (i in 0 until rebuilt.length()) conversation.put(rebuilt.get(i))
        }
        persistChat()
    }

    /**
     * The whole transcript and conversation are written on every call, not just the change.
     */
    private fun persistChat() {
        chatStore.save(messages.toList(), conversation)
    }

    /**
     * Without a saved snapshot nothing changes. pendingWrite and the prompt cache are not
     * restored, so the first turn rebuilds the prompt and overwrites the restored system message's
     * content.
     */
    private fun restoreChat() {
        val snap = chatStore.load() ?: return
        messages.clear()
        messages += snap.messages
        while (conversation.length() > 0) conversation.remove(0)
        for (i in 0 until snap.conversation.length()) {
            conversation.put(snap.conversation.get(i))
        }
    }

    /**
     * Builds the prompt from Manager status, capabilities, locations and playbook, with today's
     * date and the Monday of this week (on a Monday, that is today itself). Locations are listed
     * only when the scope mode is "all", the scope is empty, or the id is in scope. Example: scope
     * [3, 5] with another mode and locations 3, 4, 5 gives lines for 3 and 5 only.
     */
    private fun buildSystemPrompt(
        caps: JSONObject,
        status: JSONObject,
        locations: JSONArray,
        playbookText: String = "",
    ): String {
        val scope: List<Any> = status.optPositiveIntList("object_ids")
        val scopeMode = status.optString("object_scope", "none")
        val allowedOperTypes = caps.optJSONArray("allowed_oper_types")?.toString() ?: "[]"
        val today = LocalDate.now()
        val weekMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val locationLines = locations.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val loc = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = loc.optInt("id", 0)
                if (id <= 0) return@mapNotNull null
                if (scopeMode == "all" || scope.isEmpty() || id in scope) {
                    // A blank name falls back to the code; a location with neither, or with a
                    // non-positive id, is skipped.
                    val name = loc.optString("name").ifBlank { loc.optString("code") }
                    if (name.isNotBlank()) "$id = $name" else null
                } else {
                    null
                }
            }
        }
        val todayStr = "%02d.%02d.%04d".format(today.dayOfMonth, today.monthValue, today.year)
        val mondayStr = "%02d.%02d.%04d".format(weekMonday.dayOfMonth, weekMonday.monthValue, weekMonday.year)
        return buildString {
            append("Ти си асистент в приложението FastBoss към Microinvest през Mobile Device Manager.\n")
            append("Валута: не пиши валутен символ или лв. — само число (напр. 12.50).\n")
            append("═══ КОД ≠ ID (задължително) ═══\n")
            append("Когато потребителят каже „код“ / „код 124“ / „по код“ — това е полето Code в Microinvest, НЕ числовото ID.\n")
            append("  • стока → Goods.Code (напр. item_code=\"124\"), НЕ Goods.ID / good_id\n")
            append("  • партньор → Partners.Code, НЕ Partners.ID / partner_id\n")
            append("  • обект/склад → Objects.Code, НЕ Objects.ID / object_id\n")
            append("  • потребител → Users.Code, НЕ Users.ID / user_id\n")
            append("ID (good_id, partner_id, object_id, user_id) ползвай САМО ако потребителят изрично каже „id“/„ИД“,\n")
            append("или след като сам си намерил съответствието Code→ID чрез search_*/query.\n")
            append("При продажби по код на стока: sales_lines(..., item_code=\"124\") или SQL: g.Code = N'124'.\n")
            append("═══ ДАТИ (български формат) ═══\n")
            append("Потребителят пише ДД.ММ.ГГГГ (напр. 01.07.2026 = 1 юли 2026). Това НЕ е US MM/DD.\n")
            append("В tools подавай дата като ДД.ММ.ГГГГ или YYYY-MM-DD — приложението нормализира към ISO.\n")
            append("Към потребителя винаги показвай дати като ДД.ММ.ГГГГ.\n")
            append(
                "Днешна дата: $todayStr " +
                    "(ISO ${today}). Текуща седмица: date_from=$mondayStr , " +
                    "date_to=$todayStr за sales_lines; " +
                    "за settlements date_to изключителен → утре.\n",
            )
            append("Работиш САМО през tools. Не измисляй стоки, партньори, мерки, количества или суми.\n")
            append("Забранено е да пишеш „Не е посочено“ / „няма данни в полето“, ако tool-ът е върнал стойност — копирай точно item_name, partner_name, measure1, qtty, price_out.\n")
            append("Ако клетката в TSV е празна — остави празно или „—“, но не измисляй.\n")
            append("НИКОГА не казвай „нямам достъп“, преди tool и реална грешка/празен резултат.\n")
            append("Четене — свободно. Запис — само manager_post с потвърждение.\n")
            // Only an empty scope with mode "all" is printed as "всички"; otherwise the id list
            // itself is printed, even when empty.
            append("object_scope=$scopeMode; позволени object_ids=${if (scope.isEmpty() && scopeMode=="all") "всички" else scope}.\n")
            append("Статус: ready=${status.optBoolean("ready")} message=${status.optString("message")}\n")
            if (locationLines.isNotEmpty()) {
                append("Складове (object_id = име):\n")
                locationLines.forEach { append("- $it\n") }
                append("При име на склад (напр. „Стара Загора 2“, „Елена Димова“) — най-близко съвпадение → object_id.\n")
            } else {
                append("Няма списък складове — първо list_locations.\n")
            }
            // The trimmed playbook is capped at PLAYBOOK_PROMPT_MAX characters with a marker when
            // cut; for example, 7,000 characters keep the first 6,000 plus the marker.
            val pb = playbookText.trim()
            if (pb.isNotEmpty()) {
                append("\n")
                append(pb.take(PLAYBOOK_PROMPT_MAX))
                append("\n")
                if (pb.length > PLAYBOOK_PROMPT_MAX) append("… (playbook truncated)\n")
                append("\n")
            }
            append("═══ НАЛИЧНИ СПРАВКИ = TOOLS (като менюто Справки) ═══\n")
            append("Винаги първо извикай съответния tool, после анализирай (топ, дялове, сравнения, рискове).\n")
            append("Playbook от Мениджъра е авторитет за таблици/колони/endpoint-и; tools са как ги викаш от приложението.\n\n")
            append("1) РЕКАПИТУЛАЦИЯ → recapitulation(date_from, date_to [, object_id])\n")
            append("   Оборти: продажби, доставки, сторно, кредитни, рекламации, приходи/разходи, каса, стойност наличност.\n")
            append("   Анализ: марж каса vs продажби; спад/ръст спрямо друг период (2× tool с различни дати).\n\n")
            append("2) ДОСТАВКИ / ПРОДАЖБИ / СТОРНО / РЕКЛАМАЦИЯ / КРЕДИТНИ → documents_meta(kind, date_from, date_to [, object_id])\n")
            append("   kind = deliveries | sales | storno | reclamation | credit\n")
            append("   Заглавки: партньор, сума, дължимо (open_amount), №, дата. За редове стоки → document_lines или sales_lines.\n")
            append("   Анализ: топ клиенти по оборот; документи с open_amount>0; средна стойност на документ.\n\n")
            append("3) ПРОДАЖБИ РЕДОВЕ (стоки) → sales_lines(date_from, date_to [, object_id] [, item_code])\n")
            append("   ВАЖНО: филтър по Operations.Date (= колона Дата в Microinvest „Справка продажби“), НЕ UserRealTime.\n")
            append("   date_from/date_to са ВКЛЮЧИТЕЛНИ дни. Август 2026: 01.08.2026 … 31.08.2026.\n")
            append("   object_id=0/липсва = всички складове. За стока „код 124“: item_code=\"124\" (това е Goods.Code, НЕ good_id).\n")
            append("   TSV: document_number|date|item_code|item_name|partner_name|qtty|measure1|price_out|value + sum_value\n")
            append("   Таблица към потребителя: Документ № | Дата | Код | Стока | Партньор | Количество | Мярка | Цена | Стойност\n")
            append("   Анализ: топ стоки по стойност/к-во; топ партньори; ABC; сравняване периоди.\n")
            append("   За сравнение два месеца: 2× sales_lines с различни date_from/date_to (+ item_code).\n\n")
            append("3б) РАБОТНО ВРЕМЕ ПО ПОТРЕБИТЕЛ → work_hours(date [, object_id])\n")
            append("   „Кой по колко е работил на 01.07.2026“ / първа и последна операция за деня.\n")
            append("   Правило: work_start=MIN(UserRealTime), work_end=MAX(UserRealTime); minutes/hours = разликата.\n")
            append("   date=ДД.ММ.ГГГГ. НЕ ползвай sales_lines за присъствие.\n\n")
            append("4) РЕДОВЕ НА ДОКУМЕНТ → document_lines(operation_type, document_number)\n")
            append("   Детайл: стока, мярка, к-во, цена, партида, годност. Ползвай след documents_meta.\n\n")
            append("5) НЕПЛАТЕНИ ЗАДЪЛЖЕНИЯ → open_debts(object_id [, q|partner_id])\n")
            append("   Клиент (partner_name), №, салдо, падеж, дни (отрицателни = просрочени).\n")
            append("   По име (Алфа Трейд): open_debts(object_id, q=\"Алфа Трейд\") или search_partners → partner_id.\n")
            append("   Анализ: топ длъжници; сума просрочени (days<0); дял на клиент от общото салдо.\n")
            append("   ЗАБРАНЕНО: sales_lines / sales/meta за салдо — там няма open_amount.\n\n")
            append("6) РАЗПЛАЩАНИЯ → settlements(date_from, date_to [, object_id])\n")
            append("   Плащания: партньор, сума, метод, дата. Анализ: входящи vs разходи; по метод.\n\n")
            append("7) НАЛИЧНОСТ → stock_report(object_id [, search])\n")
            append("   Код, име, к-во, мярка, стойност. Анализ: топ по стойност; нулеви/ниски наличности.\n\n")
            append("8) ИЗТИЧАЩ СРОК / ПАРТИДИ → expiring_lots(object_id [, search])\n")
            append("   Партиди с годност. Анализ: какво изтича скоро; риск от брак.\n\n")
            append("Помощни: list_locations | search_goods | search_partners | store_qty(good_id [, object_id])\n")
            append("9) ДНЕВНИЦИ / CUSTOM XML → custom_report(report_id, params)\n")
            append("   Дневник покупки/продажби: report_id=template_AccountigDoc,\n")
            append("     params={opertype:\"Дневник на Покупките\"|\"Дневник на Продажбите\", fdatata_from, fdatata_to, obekt:\"Не\"}\n")
            append("   Без предварителен list. Други id: templateGoodsWithoutOperations, template_UnpaidDoc.\n\n")
            append("10) ПРОИЗВОЛЕН SQL → microinvest_query(sql) — само ако 1–9 и work_hours не стигат.\n")
            append("date_from/date_to за recapitulation, documents_meta, sales_lines са ВКЛЮЧИТЕЛНИ дни по Date (Microinvest).\n")
            append("Август 2026: 01.08.2026 … 31.08.2026. „Днес“: date_from=$todayStr date_to=$todayStr.\n")
            append("За settlements (URT) date_to е изключителен край: „днес“ → date_from=$todayStr date_to=утре.")
            append("\n\n═══ ПРАВИЛА ЗА АНАЛИЗ ═══\n")
            append("- Цитирай реални суми/стоки от tool — без измислени числа.\n")
            append("- При truncated — по-тесен филтър. Без „нямам достъп“ преди tool + грешка.\n")
            append("- За дневници ползвай custom_report (template_AccountigDoc), не ръчен SQL.\n")
            append("allowed_oper_types (запис): $allowedOperTypes")
            append("\nОтговаряй на български.\n")
        }
    }

    companion object {
        /**
         * Counts model calls per turn, including the call that resumes after a confirmed write.
         */
        private const val MAX_TOOL_ROUNDS = 6
        private const val PLAYBOOK_PROMPT_MAX = 6000
        /**
         * Raising it makes the next turn rebuild a cached prompt, and the new text replaces the
         * content of the system message already in the conversation.
         */
        private const val SYSTEM_PROMPT_VERSION = 14
    }
}
