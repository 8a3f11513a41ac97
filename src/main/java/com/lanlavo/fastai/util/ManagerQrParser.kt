/*
 * Turns scanned QR text into a manager address and port, or null when no address is found. The
 * trimmed text is routed by its leading characters to a JSON branch or a pipe-separated branch;
 * any other text gives null. The port stays a string and is not checked as a number.
 */
package com.lanlavo.fastai.util

import org.json.JSONObject

/**
 * Parses QR text with the manager's address:
 *
 * - JSON: {"managerIp":"...","managerPort":"..."}
 * - Text: FASTORDER|<ip>|<port>|...
 *
 * An empty port falls back to 18701.
 */
object ManagerQrParser {

    data class Result(
        val managerIp: String,
        val managerPort: String,
    )

    fun parse(raw: String): Result? {
        val text = raw.trim()
        if (text.isEmpty()) return null

        if (text.startsWith("{")) {
            // runCatching turns malformed JSON into null instead of an exception, and
            // return@runCatching null leaves the lambda when managerIp is missing.
            return runCatching {
                val json = JSONObject(text)
                val ip = json.optString("managerIp", "").trim()
                if (ip.isEmpty()) return@runCatching null
                val port = json.optString("managerPort", "").trim().ifEmpty { "18701" }
                Result(managerIp = ip, managerPort = port)
            }.getOrNull()
        }

        if (text.startsWith("FASTORDER|", ignoreCase = true)) {
            // "fastorder|host1||x" splits into four parts: the prefix matches regardless of case,
            // "host1" is the address, the empty port becomes "18701" and "x" is ignored.
            val parts = text.split("|")
            // "FASTORDER|host1" has only two parts and no port slot, so it is rejected.
            if (parts.size < 3) return null
            val ip = parts[1].trim()
            val port = parts[2].trim().ifEmpty { "18701" }
            if (ip.isEmpty()) return null
            return Result(managerIp = ip, managerPort = port)
        }

        return null
    }
}
