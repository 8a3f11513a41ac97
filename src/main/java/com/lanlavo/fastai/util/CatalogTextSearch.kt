/*
 * Normalizes catalog text by trimming, removing leading invisible and quote characters and
 * lowercasing. It then matches queries against item fields by prefix or substring, ranks results
 * by the first query token, requires every token to appear in a print name, and extracts a numeric
 * code from QR text. Both sides of every comparison are normalized first.
 */
package com.lanlavo.fastai.util

/**
 * Разбор и сравнение на текст при търсене в каталога.
 */
object CatalogTextSearch {

    fun hasWhitespace(raw: String): Boolean = raw.any { it == ' ' || it == '\t' || it == '\n' || it == '\r' }

    fun tokens(raw: String): List<String> =
        normalizeField(raw).split(Regex("")).map { normalizeField(it) }.filter { it.isNotEmpty() }

    fun normalizeField(raw: String): String {
        // Only leading characters are removed, so a trailing quote stays: «Мляко» becomes мляко»
        // after lowercasing.
        val t = raw.trim().dropWhile {
            it.isWhitespace() || it == '\uFEFF' || it == '\u200B' || it == '\u200C' || it == '\u200D' || it == '\u00AD' ||
                it == '"' || it == '\'' || it == '\u201E' || it == '\u201C' || it == '\u00AB' || it == '\u00BB'
        }
        return t.lowercase()
    }

    fun fieldMatches(field: String, needle: String, containsMode: Boolean): Boolean {
        // An empty needle, or one that normalizes to nothing (such as a lone quote), matches any
        // field.
        if (needle.isEmpty()) return true
        val f = normalizeField(field)
        val n = normalizeField(needle)
        if (n.isEmpty()) return true
        return if (containsMode) f.contains(n) else f.startsWith(n)
    }

    fun anyFieldMatches(
        fields: Sequence<String>,
        needle: String,
        containsMode: Boolean,
    ): Boolean {
        if (needle.isEmpty()) return true
        return fields.any { fieldMatches(it, needle, containsMode) }
    }

    fun anyFieldStartsWith(fields: Sequence<String>, needle: String): Boolean =
        anyFieldMatches(fields, needle, containsMode = false)

    /**
     * 0 = първата дума от [queryTokens] е начало на някое от полетата;
     * 1 = иначе (или няма токени).
     */
    fun prefixRank(prefixFields: Sequence<String>, queryTokens: List<String>): Int {
        val first = queryTokens.firstOrNull() ?: return 1
        return if (anyFieldStartsWith(prefixFields, first)) 0 else 1
    }

    fun matchesPrintName(printName: String, query: String): Boolean {
        val ts = tokens(query)
        // Every token must occur somewhere in the normalized name, in any order, and a query with
        // no tokens matches every name.
        if (ts.isEmpty()) return true
        val p = normalizeField(printName)
        return ts.all { p.contains(it) }
    }

    /**
     * Извлича цифров код от съдържанието на QR; ако не бъде намерен, връща целия текст.
     */
    @Suppress("CyclomaticComplexMethod")
    fun extractBulstatFromQr(raw: String): String {
        // The checks run in this order. Text made only of digits and whitespace, with 9 to 13
        // digits, returns the digits joined, so 123 456 789 gives 123456789. Next comes the first
        // capture group of the first pattern match, then the longest quoted match, then all digits
        // if there are 9 to 13. Otherwise the trimmed text is returned.
        val t = raw.trim()
        if (t.isEmpty()) return ""
        val digitsFromQr = t.filter { it.isDigit() }
        val digitsOnlyQr = t.all { c -> c.isDigit() || c.isWhitespace() }
        if (digitsOnlyQr && digitsFromQr.length in 9..13) return digitsFromQr
        Regex("").find(t)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { return it }
        val quoted = Regex("").findAll(t).map { it.groupValues[1] }.toList()
        return quoted.maxByOrNull { x -> x.length }
            ?: (digitsFromQr.takeIf { d -> d.length in 9..13 }
                ?: t)
    }
}
