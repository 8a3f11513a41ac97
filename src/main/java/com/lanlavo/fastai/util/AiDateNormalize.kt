/*
 * Turns loosely written dates into ISO year-month-day strings, both as single values and inside
 * tool-call arguments. toIsoDate does the parsing, and toBulgarian uses it to render dotted
 * day-month-year text for display. normalizeToolArgs rewrites known date keys in place and then
 * passes any path to normalizeQueryPath, which converts matching query parameters the same way.
 */
package com.lanlavo.fastai.util

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONObject

/**
 * Нормализира дати към **YYYY-MM-DD**.
 * БГ: **DD.MM.YYYY**, **DD-MM-YYYY**, **DD/MM/YYYY**, **DD.MM.YY**.
 */
object AiDateNormalize {

    private val Iso = DateTimeFormatter.ISO_LOCAL_DATE
    private val BgDot = DateTimeFormatter.ofPattern("d.M.yyyy")
    private val BgDash = DateTimeFormatter.ofPattern("d-M-yyyy")
    private val BgSlash = DateTimeFormatter.ofPattern("d/M/yyyy")

    fun toIsoDate(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null

        // Dashes at positions 4 and 7 mark the value as ISO. Only the first 10 characters are
        // parsed, so a time suffix is dropped. A bad ISO prefix returns null without trying the
        // other formats.
        if (s.length >= 10 && s[4] == '-' && s[7] == '-') {
            return try {
                LocalDate.parse(s.take(10), Iso).toString()
            } catch (_: DateTimeParseException) {
                null
            }
        }

        // No-break spaces become ordinary spaces before the string is trimmed again.
        val t = s.replace('\u00A0', ' ').trim()
        val formatters = listOf(BgDot, BgDash, BgSlash)
        // Single-letter d and M accept one- or two-digit day and month. The first formatter that
        // parses wins, and a failure moves on to the next.
        for (fmt in formatters) {
            try {
                return LocalDate.parse(t, fmt).toString()
            } catch (_: DateTimeParseException) {
                /* next */
            }
        }
        // 4.2.26 / 4-2-26
        val m = Regex("^(\\d{1,2})[.\\-/](\\d{1,2})[.\\-/](\\d{2})$").matchEntire(t)
        if (m != null) {
            val d = m.groupValues[1].toInt()
            val mo = m.groupValues[2].toInt()
            var y = m.groupValues[3].toInt()
            // Two-digit years always land in the 2000s, so 26 becomes 2026.
            if (y < 100) y += 2000
            // LocalDate.of throws for an impossible value such as day 31 of month 2, which yields
            // null.
            return try {
                LocalDate.of(y, mo, d).toString()
            } catch (_: Exception) {
                null
            }
        }
        return null
    }

    /** За показване — DD.MM.YYYY (бълг. стил). */
    fun toBulgarian(isoOrRaw: String?): String {
        val iso = toIsoDate(isoOrRaw)
        // Unrecognised input is returned trimmed and otherwise unchanged, and null gives an empty
        // string.
        if (iso == null) {
            return isoOrRaw?.trim().orEmpty()
        }
        return try {
            val d = LocalDate.parse(iso)
            String.format(
                "%02d.%02d.%04d",
                d.dayOfMonth,
                d.monthValue,
                d.year,
            )
        } catch (_: Exception) {
            isoOrRaw?.trim().orEmpty()
        }
    }

    /**
     * The same names are repeated inline in normalizeQueryPath.
     */
    private val DateArgKeys = listOf(
        "date",
        "date_from",
        "date_to",
        "user_real_time_from",
        "user_real_time_to",
        "fdatata_from",
        "fdatata_to",
        "datata_from",
        "datata_to",
    )

    /** ISO формат в полетата за дати, в `params` и в `path`. */
    fun normalizeToolArgs(args: JSONObject): JSONObject {
        // The JSONObject is changed in place and the same instance is returned. Values that cannot
        // be converted are left as they were.
        for (k in DateArgKeys) {
            if (!args.has(k)) continue
            val raw = args.optString(k).trim()
            if (raw.isEmpty()) continue
            val iso = toIsoDate(raw)
            if (iso != null) args.put(k, iso)
        }
        // Only a nested params object one level down is scanned, with the same rules.
        args.optJSONObject("params")?.let { p ->
            for (k in DateArgKeys) {
                if (!p.has(k)) continue
                val raw = p.optString(k).trim()
                if (raw.isEmpty()) continue
                val iso = toIsoDate(raw)
                if (iso != null) p.put(k, iso)
            }
        }
        if (args.has("path")) {
            val path = args.optString("path")
            if (path.isNotBlank()) {
                args.put("path", normalizeQueryPath(path))
            }
        }
        return args
    }

    @Throws(UnsupportedEncodingException::class)
    fun normalizeQueryPath(path: String): String {
        val qi = path.indexOf('?')
        if (qi < 0) return path
        // The base keeps the '?' so that rejoining restores the path exactly.
        val base = path.substring(0, qi + 1)
        val query = path.substring(qi + 1)
        val parts = query.split('&').map { part ->
            val eq = part.indexOf('=')
            // Parts with no '=' or an empty key pass through. Key matching ignores case, but the
            // original key spelling is kept.
            if (eq <= 0) return@map part
            val key = part.substring(0, eq)
            if (key.lowercase(Locale.ROOT) !in listOf(
                    "date",
                    "date_from",
                    "date_to",
                    "user_real_time_from",
                    "user_real_time_to",
                    "fdatata_from",
                    "fdatata_to",
                    "datata_from",
                    "datata_to",
                )) {
                return@map part
            }
            val rawVal = URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            val trimmed = rawVal.trim()
            // The date is split from a time at the first space, or failing that at the first 'T'.
            // The time is re-attached after one space, so a 'T' separator becomes a space.
            val spaceIdx = trimmed.indexOf(' ').let { if (it < 0) trimmed.indexOf('T') else it }
            val datePart = if (spaceIdx > 0) trimmed.substring(0, spaceIdx) else trimmed
            val timePart = if (spaceIdx > 0) {
                val rest = trimmed.substring(spaceIdx + 1).trim()
                " $rest"
            } else ""
            // An unparseable date keeps the original encoded part verbatim. Otherwise the value is
            // re-encoded, and URLEncoder writes spaces as '+'.
            val iso = toIsoDate(datePart) ?: return@map part
            "$key=${URLEncoder.encode(iso + timePart, "UTF-8")}"
        }
        return base + parts.joinToString("&")
    }
}
