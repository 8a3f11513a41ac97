/*
 * Drives MainActivity through the reports hub, each report screen and a saved personal report, and
 * compares what the screens show with rows read straight from the Manager server that StandIns
 * starts. The rule chain starts StandIns before the activity, so the app's settings already point
 * at that server when the app launches. Screen checks go through seen, which waits for every
 * indeterminate progress bar to go, then scrolls the first scrollable node to the text. Expected
 * values come from SQL sent through rows: listShows and docs turn them into the labels, count and
 * euro total a list must show, and lines does the same for one document's goods.
 */
package com.lanlavo.fastai

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.PersonalReport
import com.lanlavo.fastai.data.PersonalReportsStore
import com.lanlavo.fastai.data.SavedToolCall
import com.lanlavo.fastai.ui.reports.ReportKind
import com.lanlavo.fastai.ui.reports.formatEuro
import com.lanlavo.fastai.ui.reports.operationTypeLabel
import com.lanlavo.fastai.ui.reports.documentCountLabel
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Jobs 9–11: the reports hub, the report screens with their filters, a personal report. */
@RunWith(AndroidJUnit4::class)
class ReportsJobTest {
    /**
     * Outer rule of the chain below: it runs before compose, so the servers are up and the
     * settings written before MainActivity starts.
     */
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain fixes the order: StandIns.before runs, then the activity launches; teardown runs
     * in reverse, so the activity closes before the processes stop.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * LocalDate prints as yyyy-MM-dd, and that is how the dates go into the SQL strings below.
     */
    private val today = LocalDate.now()
    private val weekAgo = today.minusDays(7)
    /**
     * A getter, so each use builds a new PersonalReportsStore on the application context.
     */
    private val store get() = PersonalReportsStore(ApplicationProvider.getApplicationContext())

    /**
     * Waits up to 15 seconds for at least one node matching m; waitUntil throws when the time runs
     * out, so a missing text fails the test here.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(hasText(text))
        // When several nodes carry the text, only the first in tree order is clicked.
        compose.onAllNodes(hasText(text)).onFirst().performClick()
    }

    /** Once the loads have ended, the screen's list scrolls to the text: it must be there. */
    private fun seen(text: String, substring: Boolean = true) {
        // While anything loads, an indeterminate progress bar is on screen; scrolling before it is
        // gone would search a list that is not filled yet.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // performScrollToNode fails when no node matches, which turns seen into an assertion; with
        // substring true by default, a row matches on its leading part.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring))
    }

    /**
     * Back goes through the activity's dispatcher, run on the activity by onActivity.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun openHub() {
        // Waits 30 seconds for the hub entry, twice waitFor's limit, before clicking it.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Справки")).fetchSemanticsNodes().isNotEmpty() }
        click("Справки")
    }

    private fun open(kind: ReportKind) {
        // With substring false the label must be a node's whole text, so a kind whose label sits
        // inside a longer one still finds its own entry.
        seen(kind.label, substring = false)
        click(kind.label)
    }

    private fun pickWarehouse(current: String, name: String) {
        // The picker opens from the warehouse name shown now, so callers must pass the current
        // pick, which is why each call names the previous one.
        click(current)
        click(name)
    }

    private fun period() {
        // Accepts the period dialog unchanged; the checks after each call expect the range from
        // weekAgo to today.
        click("Период")
        click("OK")
    }

    /**
     * Turns the JSONArray from StandIns.query into a list of row objects; no rows give an empty
     * list.
     */
    private fun rows(sql: String) = standIns.query(sql).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Each row of [sql] (label or operation type, no, amount) shows, and so do the list's count and total. */
    private fun listShows(sql: String) {
        val expected = rows(sql)
        // With no rows the checks below would pass on any screen, so the query must return some;
        // the SQL is the failure message.
        assertTrue(sql, expected.isNotEmpty())
        expected.forEach {
            // Rows with a type column are labelled by operationTypeLabel, others by their label
            // column; optString gives empty text when that is absent, and trim then leaves e.g. "№
            // 7".
            val label = if (it.has("type")) operationTypeLabel(it.getInt("type")) else it.optString("label")
            seen("$label № ${it.getString("no")}".trim())
        }
        // Count line as a whole text: 3 rows look for "3 " followed by documentCountLabel(3).
        seen("${expected.size} ${documentCountLabel(expected.size)}", false)
        // The total is the plain sum of the amount column, passed through formatEuro and matched
        // as a whole text.
        seen(formatEuro(expected.sumOf { it.getDouble("amount") }), false)
    }

    /**
     * DocTotals rows for the given operation types, warehouse id and inclusive date range; to
     * defaults to from, so docs(types, id, today) checks one day.
     */
    private fun docs(types: String, objectId: Int, from: LocalDate, to: LocalDate = from) = listShows(
        "SELECT OperType AS type, Acct AS no, Total AS amount FROM DocTotals WHERE OperType IN ($types) " +
            "AND ObjectID = $objectId AND Date BETWEEN '$from' AND '$to'",
    )

    /** Opens the document and checks its lines; deliveries are valued at the purchase price. */
    private fun lines(type: Int, no: Int) {
        // seen scrolls the row into view before click presses it; click itself only waits.
        seen("${operationTypeLabel(type)} № $no", false)
        click("${operationTypeLabel(type)} № $no")
        // Each line is quantity times PriceIn for operation types 1 and 42 and PriceOut otherwise;
        // e.g. 3 units at PriceIn 1.50 give 4.50 on a type 1 document.
        val lines = rows(
            "SELECT g.Name AS name, o.Qtty * (CASE WHEN o.OperType IN (1, 42) THEN o.PriceIn ELSE o.PriceOut END) AS value " +
                "FROM Operations o JOIN Goods g ON g.ID = o.GoodID WHERE o.OperType = $type AND o.Acct = $no",
        )
        // The header total is the sum of those values, and the goods count is the number of lines.
        seen("Общо: ${formatEuro(lines.sumOf { it.getDouble("value") })}", false)
        seen("Артикули (${lines.size})", false)
        lines.forEach { seen(it.getString("name"), false) }
        // Leaves the document so the caller carries on from the report's list.
        back()
    }

    @Test
    fun hubListsTheReportKindsThePersonalReportsAndTheWarehouses() {
        // Saved before the hub opens, which must then list it next to the report kinds.
        store.add(PersonalReport(title = "Наличност склад 1", tools = listOf(SavedToolCall("stock_report", """{"object_id":1}"""))))
        openHub()
        // Every ReportKind label must be present on the hub.
        ReportKind.entries.forEach { seen(it.label, false) }
        seen("Наличност склад 1", false)
        open(ReportKind.SETTLEMENT)
        // On the Settlement screen the picker opens from its default label; each name in the
        // Objects table must then appear.
        click("Всички")
        // Waits only, without scrolling, for each warehouse name.
        rows("SELECT Name FROM Objects").forEach { waitFor(hasText(it.getString("Name"))) }
    }

    @Test
    fun documentReportsShowTheChosenWarehouseAndPeriodAndOpenTheirLines() {
        openHub()
        open(ReportKind.SALES)
        // The queries that follow pair this pick with ObjectID 2.
        pickWarehouse("Всички", "Стара Загора 2")
        docs("2, 16", 2, today)
        // After switching to the previous day the expected rows change; docs checks that single
        // date.
        click("Вчера")
        docs("2, 16", 2, today.minusDays(1))
        period()
        // After period() the list spans weekAgo to today, both ends included.
        docs("2, 16", 2, weekAgo, today)
        // Opens document 1005 of type 2; lines comes back to the list, and back() then returns to
        // the hub.
        lines(2, 1005)
        back()
        // Neither warehouse nor period is set again: Deliveries is checked against ObjectID 2 and
        // the week, so both carry over.
        open(ReportKind.DELIVERIES)
        docs("1, 42", 2, weekAgo, today)
        lines(1, 3)
        back()
        open(ReportKind.STORNO)
        // The previous pick is now the shown label and opens the picker; the queries switch to
        // ObjectID 1.
        pickWarehouse("Стара Загора 2", "Централен склад")
        docs("34", 1, weekAgo, today)
        back()
        open(ReportKind.CREDIT)
        // Credit is checked for ObjectID 1 and the week without picking, so both carry over from
        // Storno.
        docs("27", 1, weekAgo, today)
        back()
        open(ReportKind.RECLAMATION)
        // Reclamation switches to the warehouse paired with ObjectID 3.
        pickWarehouse("Централен склад", "Пловдив Център")
        docs("35", 3, weekAgo, today)
    }

    @Test
    fun otherReportsShowTheChosenWarehouseAndPeriod() {
        openHub()
        open(ReportKind.RECAPITULATION)
        pickWarehouse("Всички", "Централен склад")
        period()
        // single() fails unless exactly one row comes back; COUNT with COALESCE gives one row of 0
        // and 0 when no sale matches.
        val sales = rows(
            "SELECT COUNT(*) AS n, COALESCE(SUM(Total), 0) AS s FROM DocTotals WHERE OperType IN (2, 16) " +
                "AND ObjectID = 1 AND Date BETWEEN '$weekAgo' AND '$today'",
        ).single()
        // E.g. 4 sales totalling 12.5 look for "4 бр. / " plus formatEuro(12.5) as a whole text.
        seen("${sales.getInt("n")} бр. / ${formatEuro(sales.getDouble("s"))}", false)
        back()
        open(ReportKind.SALES_JOURNAL)
        // Journal rows are dated by invoice date; type 27 gets the credit note label, the rest the
        // invoice label, and types 27 and 34 count negative in the total.
        listShows(
            "SELECT CASE t.OperType WHEN 27 THEN 'Кредитно известие' ELSE 'Фактура' END AS label, d.InvoiceNumber AS no, " +
                "(CASE WHEN t.OperType IN (27, 34) THEN -1 ELSE 1 END) * t.Total AS amount FROM Documents d JOIN DocTotals t " +
                "ON t.OperType = d.OperType AND t.Acct = d.Acct WHERE t.OperType IN (2, 16, 26, 27, 34) AND t.ObjectID = 1 " +
                "AND d.InvoiceDate BETWEEN '$weekAgo' AND '$today'",
        )
        back()
        open(ReportKind.SETTLEMENT)
        // Mode 1 payments of the week; UserRealTime must come before the start of tomorrow, so
        // payments at any time today count.
        listShows(
            "SELECT OperType AS type, Acct AS no, Qtty AS amount FROM Payments WHERE Mode = 1 " +
                "AND ObjectID = 1 AND UserRealTime >= '$weekAgo' AND UserRealTime < '${today.plusDays(1)}'",
        )
        back()
        open(ReportKind.UNPAID_DEBTS)
        // Only debts of warehouse 1 whose open amount is above 0.0001, with no date range.
        listShows("SELECT Acct AS no, OpenAmount AS amount FROM Debts WHERE OpenAmount > 0.0001 AND ObjectID = 1")
        back()
        open(ReportKind.STOCK)
        // Stock value per good, summed over its Store rows and rounded to 2 decimals; the header
        // must show the number of goods and the sum of those values.
        val goods = rows(
            "SELECT g.Name AS name, ROUND(SUM(s.Qtty * s.Price), 2) AS v FROM Store s JOIN Goods g ON g.ID = s.GoodID " +
                "WHERE s.ObjectID = 1 GROUP BY g.ID",
        )
        seen("${goods.size} артикула", false)
        seen(formatEuro(goods.sumOf { it.getDouble("v") }), false)
        goods.forEach { seen(it.getString("name"), false) }
        seen("Кисело мляко 2% 400 г", false)
        // Expands that good's row; its lots are read for GoodID 4, the id the test pairs with that
        // name.
        click("Кисело мляко 2% 400 г")
        val lots = rows("SELECT Lot FROM Store WHERE ObjectID = 1 AND GoodID = 4")
        // Each lot line starts with its lot and a middle dot; substring matching lets the rest of
        // the line vary.
        lots.forEach { seen("Партида ${it.getString("Lot")} ·") }
        // A reload keeps the row expanded, with its lots.
        click("\u041e\u0431\u043d\u043e\u0432\u0438")
        lots.forEach { seen("Партида ${it.getString("Lot")} ·") }
        back()
        open(ReportKind.EXPIRING_LOTS)
        // Only lots of warehouse 1 with nonzero stock and an end date must appear.
        rows(
            "SELECT s.Lot FROM Store s JOIN Lots l ON l.ID = s.LotID WHERE s.ObjectID = 1 AND s.Qtty <> 0 AND l.EndDate IS NOT NULL",
        ).forEach { seen(it.getString("Lot"), false) }
    }

    @Test
    fun personalReportRerunsItsCallsForItsPeriodRefreshesAndIsDeleted() {
        val yesterday = today.minusDays(1)
        // The saved call carries dates in 2001, yet with periodMode yesterday the screen must list
        // yesterday's documents.
        val report = PersonalReport(
            title = "Продажби вчера, склад 2",
            tools = listOf(SavedToolCall("documents_meta", """{"kind":"sales","object_id":2,"date_from":"01.01.2001","date_to":"02.01.2001"}""")),
            periodMode = "yesterday",
        )
        store.add(report)
        openHub()
        seen(report.title, false)
        click(report.title)
        // The screen must name its period before its rows are checked.
        waitFor(hasText("Период: Вчера"))
        // The result is expected as tab-separated text: "rows", a tab and the count, and per
        // document a line starting with 2, its number and the date.
        fun shows(docs: List<Int>) {
            waitFor(hasText("rows\t${docs.size}", substring = true))
            docs.forEach { waitFor(hasText("\n2\t$it\t$yesterday\t", substring = true)) }
        }
        val sql = "SELECT Acct FROM DocTotals WHERE OperType IN (2, 16) AND ObjectID = 2 AND Date = '$yesterday'"
        shows(rows(sql).map { it.getInt("Acct") })

        // One type 2 line for warehouse 2 dated yesterday, so it falls in the report's period.
        val line = JSONObject().put("operation_type", 2).put("object_id", 2).put("partner_id", 2).put("good_id", 3)
            .put("qtty", 1).put("price_out", 2.2).put("date", yesterday.toString())
        // Created through ManagerApiClient with the test's settings; the returned document number
        // must then be among yesterday's rows.
        val added = ManagerApiClient(standIns.settings).createOperation(JSONArray().put(line)).getInt("document_number")
        // After the button with the escaped label is pressed, the expected list is read again, now
        // with the new document.
        click("\u041e\u0431\u043d\u043e\u0432\u0438")
        shows(rows(sql).map { it.getInt("Acct") }.also { assertTrue(added in it) })

        // The button found by this escaped content description removes the report: the hub must
        // show again and the store must no longer hold its id.
        compose.onNodeWithContentDescription("\u0418\u0437\u0442\u0440\u0438\u0439").performClick()
        waitFor(hasText(ReportKind.RECAPITULATION.label))
        assertNull(store.get(report.id))
        // Scrolls to index entries.size + 2, past all the kinds, before checking that no node
        // carries the title.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(ReportKind.entries.size + 2)
        assertTrue(compose.onAllNodes(hasText(report.title)).fetchSemanticsNodes().isEmpty())
    }
}
