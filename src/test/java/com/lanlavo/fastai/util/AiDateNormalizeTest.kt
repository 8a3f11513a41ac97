/*
 * Checks that AiDateNormalize turns dates written with several separators and two-digit years into
 * ISO dates and rejects impossible ones. It also checks the rewriting of dates inside tool
 * arguments and query strings.
 */
package com.lanlavo.fastai.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AiDateNormalizeTest {
    @Test
    fun formatsTwoDigitYearsAndImpossibleDates() {
        // Dots, dashes and slashes are all accepted, '26' becomes 2026, and a date-time keeps only
        // its date.
        listOf("4.2.2026", "04-02-2026", "4/2/2026", "4.2.26", "2026-02-04T10:30")
            .forEach { assertEquals(it, "2026-02-04", AiDateNormalize.toIsoDate(it)) }
        // February 30, day 32, a three-digit year, a word, empty text and null all give null.
        listOf("2026-02-30", "31.02.26", "32.01.2026", "4.2.126", "днес", "", null)
            .forEach { assertNull(it, AiDateNormalize.toIsoDate(it)) }
        assertEquals("04.02.2026", AiDateNormalize.toBulgarian("2026-02-04"))
        assertEquals("вчера", AiDateNormalize.toBulgarian(" вчера "))
    }

    @Test
    fun toolArgsAndQueryPaths() {
        // Only date keys change, nested params and the query of path included: q keeps its date,
        // and the word under date_to is left alone.
        val args = AiDateNormalize.normalizeToolArgs(
            JSONObject("""{"date_from":"01.07.2026","date_to":"вчера","q":"01.07.2026",
                "params":{"fdatata_to":"4.2.26"},"path":"/api/proxy/sales/lines?date=1.7.2026"}"""),
        )
        assertEquals("2026-07-01", args.getString("date_from"))
        assertEquals("вчера", args.getString("date_to"))
        assertEquals("01.07.2026", args.getString("q"))
        assertEquals("2026-02-04", args.getJSONObject("params").getString("fdatata_to"))
        assertEquals("/api/proxy/sales/lines?date=2026-07-01", args.getString("path"))
        // The encoded date-time is decoded, converted and re-encoded with + and %3A, and
        // upper-case DATE_TO is converted too. Meanwhile x is untouched and an unparseable date
        // stays as it is.
        assertEquals(
            "/api/proxy/settlements?object_id=1&user_real_time_from=2026-02-04+10%3A30&DATE_TO=2026-02-05&x=1.2.2026&date=днес",
            AiDateNormalize.normalizeQueryPath(
                "/api/proxy/settlements?object_id=1&user_real_time_from=04.02.2026%2010%3A30&DATE_TO=5.2.26&x=1.2.2026&date=днес",
            ),
        )
        assertEquals("/api/manager/locations", AiDateNormalize.normalizeQueryPath("/api/manager/locations"))
    }
}
