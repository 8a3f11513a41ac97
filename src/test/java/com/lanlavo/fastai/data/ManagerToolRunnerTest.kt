/*
 * Runs ManagerToolRunner over saved tool calls against the StandIns data and compares its text
 * output with counts taken by direct SQL for the same period. The saved arguments carry dates from
 * 2001. The today, yesterday and week modes must replace them, while fixed keeps them.
 * detectPeriodMode is tested on its own, to show which saved calls pick which mode. Output is read
 * by its format: tab-separated name and value lines, or a JSON array after the first line.
 */
package com.lanlavo.fastai.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.StandIns
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** ManagerToolRunner's period rewriting, against the Manager stand-in, and detectPeriodMode. */
@RunWith(AndroidJUnit4::class)
class ManagerToolRunnerTest {
    @get:Rule val standIns = StandIns()

    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)
    /**
     * These dates are far from today, so a count matches only if the runner rewrote them.
     */
    private val old = """"date_from":"01.01.2001","date_to":"02.01.2001""""

    /**
     * A fresh runner runs one saved call under the given period mode and returns the report text.
     */
    private fun run(mode: String, name: String, args: String) =
        ManagerToolRunner(standIns.settings).run(listOf(SavedToolCall(name, args)), mode)

    /**
     * Queries must alias their count as n. Only the first row is read.
     */
    private fun count(sql: String) = standIns.query(sql).getJSONObject(0).getInt("n")

    @Test
    fun aPeriodRewritesTheSavedDatesOfEachTool() {
        // sales_lines ends inclusively: "yesterday" stops before today's sales.
        val sales = "SELECT COUNT(*) AS n FROM Operations WHERE OperType IN (2, 16) AND ObjectID = 2 AND Date = '$yesterday'"
        // The surrounding newlines keep a count of 1 from matching a rows line of 12.
        val lines = "\nrows\t${count(sales)}\n"
        assertTrue(run("yesterday", "sales_lines", """{$old,"object_id":2}""").contains(lines))
        // "fixed" keeps the saved dates, normalized from dd.MM.yyyy.
        val day = yesterday.format(DMY)
        assertTrue(run("fixed", "sales_lines", """{"object_id":2,"date_from":"$day","date_to":"$day"}""").contains(lines))
        // settlements end exclusively: "today" reaches tomorrow 00:00.
        val paid = count("SELECT COUNT(*) AS n FROM Payments WHERE Mode = 1 AND UserRealTime >= '$today'")
        assertTrue(paid > 0)
        assertTrue(run("today", "settlements", "{$old}").contains("\nrows\t$paid\n"))
        // recapitulation counts yesterday's documents only.
        val recap = run("yesterday", "recapitulation", "{$old}")
        assertTrue(recap, recap.contains("sales_count\t${count("SELECT COUNT(*) AS n FROM DocTotals WHERE OperType IN (2, 16) AND Date = '$yesterday'")}\n"))
        // work_hours takes the first day, manager_get the dates inside its path.
        val users = count("SELECT COUNT(DISTINCT UserID) AS n FROM Operations WHERE substr(UserRealTime, 1, 10) = '$yesterday'")
        // The JSON array after the first line must have one entry per user with an operation that
        // day.
        assertEquals(users, JSONArray(run("yesterday", "work_hours", """{"date":"01.01.2001"}""").substringAfter('\n')).length())
        val todaysSales = count("SELECT COUNT(*) AS n FROM DocTotals WHERE OperType IN (2, 16) AND ObjectID = 2 AND Date = '$today'")
        val get = run("today", "manager_get", """{"path":"/api/proxy/sales/meta?kind=sales&date_from=2001-01-01&date_to=2001-01-02&object_id=2"}""")
        assertEquals(todaysSales, JSONArray(get.substringAfter('\n')).length())
    }

    @Test
    fun eachCallIsReportedAndAFailedOneDoesNotStopTheRest() {
        val runner = ManagerToolRunner(standIns.settings)
        assertEquals("Няма записани заявки към Мениджъра.", runner.run(emptyList(), "today"))
        val out = runner.run(listOf(SavedToolCall("stock_report", "not json"), SavedToolCall("list_locations", "")), "today")
        // The unparsable arguments produce an error section. The second call still runs after the
        // separator.
        assertTrue(out, out.startsWith("▶ stock_report\nГрешка: "))
        val locations = JSONArray(out.substringAfter("———\n\n▶ list_locations\n"))
        assertEquals(count("SELECT COUNT(*) AS n FROM Objects"), locations.length())
    }

    @Test
    fun detectPeriodModeReadsTheFirstSalesLinesCall() {
        fun mode(vararg calls: Pair<String, String>) = ManagerToolRunner.detectPeriodMode(calls.map { SavedToolCall(it.first, it.second) })
        fun sales(from: LocalDate, to: LocalDate) = "sales_lines" to """{"date_from":"$from","date_to":"$to"}"""
        val tomorrow = today.plusDays(1)
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The chat saves the AI's DD.MM.YYYY dates with an inclusive end.
        val day = today.format(DMY)
        // The settlements call is skipped and the later yesterday call is ignored, because only
        // the first sales_lines call decides.
        assertEquals("today", mode("settlements" to "{}", "sales_lines" to """{"date_from":"$day","date_to":"$day","object_id":2}""", sales(yesterday, yesterday)))
        assertEquals("yesterday", mode(sales(yesterday, yesterday)))
        // On a Monday the week range is a single day and reads as today, so the expected mode
        // depends on the run date.
        assertEquals(if (monday == today) "today" else "week", mode(sales(monday, today)))
        // An end after today matches no named mode. Neither do unparsable arguments or dated calls
        // that are not sales_lines.
        assertEquals("fixed", mode(sales(today, tomorrow)))
        assertEquals("fixed", mode("sales_lines" to "{"))
        assertEquals("fixed", mode("settlements" to """{"date_from":"$today","date_to":"$today"}"""))
    }

    private companion object {
        val DMY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    }
}
