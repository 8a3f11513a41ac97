/*
 * ApiException carries an HTTP status code and raw response body, and builds its user-facing
 * message through friendlyMessage when it is constructed. friendlyMessage classifies the failure
 * by testing the status code and keywords in the lowercased body, in a fixed priority order.
 * retryAfterMs and the rate-limit message both use parseRetryAfterMs to get a wait time from the
 * same body.
 */
package com.lanlavo.fastai.data

import org.json.JSONObject

class ApiException(
    val code: Int,
    val body: String,
) : Exception(friendlyMessage(code, body)) {

    /**
     * Re-parsed from body on every read; it is 5000 when the body gives no delay.
     */
    val retryAfterMs: Long
        get() = parseRetryAfterMs(body)

    companion object {
        fun friendlyMessage(code: Int, body: String): String {
            val lower = body.lowercase()
            val jsonError = extractJsonError(body)
            // Checked before any status code, so a body mentioning the manager token wins even
            // over a 429 or 401, and the server's own JSON error text is preferred.
            if (looksLikeManagerAuthError(lower, jsonError)) {
                return jsonError?.takeIf { it.isNotBlank() }
                    ?: "Невалиден API ключ за AI агент към този Мениджър. При смяна на Мениджър въведете новия ключ от Настройки → AI агент."
            }
            if (code == 429 || lower.contains("rate_limit")) {
                // Rounds milliseconds up to whole seconds, for example "try again in 2.3s" gives
                // 2800 ms, then (2800+999)/1000 = 3 s.
                val sec = ((parseRetryAfterMs(body) + 999L) / 1000L).coerceAtLeast(1L)
                return "OpenAI временно ограничи заявките (твърде много tokens за минута). " +
                    "Изчакайте ~${sec}s и опитайте отново. За големи въпроси (напр. „всички стоки“) " +
                    "ползвайте по-тесен критерий."
            }
            // For each code, the OpenAI-specific branch must come before the generic one or it
            // would never be reached.
            if (code == 401 && looksLikeOpenAiError(lower)) {
                return "Невалиден OpenAI API ключ. Проверете ключа в Настройки."
            }
            if (code == 401) {
                return jsonError?.takeIf { it.isNotBlank() }
                    ?: "Неоторизиран достъп (401). Проверете API ключа за AI агент / OpenAI."
            }
            if (code == 403 && looksLikeOpenAiError(lower)) {
                return "OpenAI отказа достъп (403). Проверете ключа и плащането в platform.openai.com."
            }
            if (code == 403) {
                return jsonError?.takeIf { it.isNotBlank() } ?: "Достъпът е отказан (403)."
            }
            if (code == 404 && looksLikeOpenAiError(lower)) {
                return "Моделът не е намерен. Проверете името на модела в Настройки."
            }
            if (code in 500..599 && looksLikeOpenAiError(lower)) {
                return "OpenAI временно не отговаря ($code). Опитайте след малко."
            }
            // Prefers the JSON error over the raw body and caps it at 280 characters, so an empty
            // body yields just "HTTP <code>".
            val detail = (jsonError ?: body).trim().take(280)
            return "HTTP $code" + if (detail.isNotEmpty()) ": $detail" else ""
        }

        // Yields null for bodies not starting with "{", for parse errors, and for a missing or
        // blank "error" field.
        private fun extractJsonError(body: String): String? = try {
            val trimmed = body.trim()
            if (!trimmed.startsWith("{")) null
            else JSONObject(trimmed).optString("error").trim().takeIf { it.isNotBlank() }
        } catch (e: Throwable) { null }

        private fun looksLikeManagerAuthError(lower: String, jsonError: String?): Boolean {
            // Joins the body and the extracted error so a keyword matches in either.
            val text = listOfNotNull(lower, jsonError?.lowercase()).joinToString(" ")
            return text.contains("x-manager-token") ||
                text.contains("manager api token") ||
                text.contains("manager-token") ||
                (text.contains("api ключ") && text.contains("менидж")) ||
                text.contains("channel") && (text.contains("token") || text.contains("ключ"))
        }

        private fun looksLikeOpenAiError(lower: String): Boolean =
            lower.contains("openai") ||
                lower.contains("incorrect api key") ||
                lower.contains("invalid_api_key") ||
                lower.contains("platform.openai") ||
                lower.contains("\"type\":\"invalid_request_error\"")

        // Tries the text pattern first, then error.retry_after in JSON, else 5000 ms. Both parsed
        // paths add 0.5 s and clamp to 1–60 s, so 0.2 s gives 1000 ms and 90 s gives 60000 ms.
        fun parseRetryAfterMs(body: String): Long {
            val patterns = listOf(
                Regex("""try again in\s+([0-9]+(?:\.[0-9]+)?)\s*s""", RegexOption.IGNORE_CASE),
            )
            for (re in patterns) {
                val m = re.find(body) ?: continue
                val sec = m.groupValues[1].toDoubleOrNull() ?: 5.0
                return ((sec + 0.5) * 1000.0).toLong().coerceIn(1_000L, 60_000L)
            }
            try {
                // A non-JSON body throws here, and the catch sends it to the 5000 ms default.
                val err = JSONObject(body).optJSONObject("error")
                val sec = err?.optDouble("retry_after", Double.NaN)
                if (sec != null && !sec.isNaN()) {
                    return ((sec + 0.5) * 1000.0).toLong().coerceIn(1_000L, 60_000L)
                }
            } catch (e: Throwable) {}
            return 5_000L
        }
    }
}
