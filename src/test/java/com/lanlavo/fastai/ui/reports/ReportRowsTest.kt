/*
 * Feeds hand-written JSON arrays to the report row builders. It checks alternate key spellings,
 * partner name fallbacks, skipped non-object entries, and the filtering, sorting and pricing of
 * rows. It also covers parseArrayFlexible, rankSettlementPartners and the ReportPeriodMode ranges.
 * rows wraps the given JSON texts in one array.
 */
package com.lanlavo.fastai.ui.reports

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.ManagerApiClient
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The row builders of ReportsViewModel.kt, rankSettlementPartners and the period ranges. */
@RunWith(AndroidJUnit4::class)
class ReportRowsTest {
    private fun rows(vararg o: String) = JSONArray("[${o.joinToString(",")}]")

    @Test
    fun documentAndSettlementRowsNameThePartnerAndTheInvoice() {
        val docs = rows(
            """{"operation_type":2,"document_number":7,"partner_id":3,"invoice_number":"null","has_invoice":false}""",
            "5",
            """{"operationType":1,"documentNumber":8,"partner_id":4,"company2":"Бета","invoice_number":" 12 "}""",
            """{"operation_type":27,"document_number":9,"partner_id":5}""",
            """{"operation_type":34,"document_number":10}""",
        ).toDocMetaRows(mapOf(3 to "Гама"))
        // The bare 5 is skipped, and camelCase keys are read like snake_case.
        assertEquals(listOf(2 to 7, 1 to 8, 27 to 9, 34 to 10), docs.map { it.operationType to it.documentNumber })
        // Names come from the map, then company2, then Партньор #id. A row without partner_id gets
        // an empty name.
        assertEquals(listOf("Гама", "Бета", "Партньор #5", ""), docs.map { it.partnerName })
        // The string null reads as no invoice. A non-blank number is trimmed and sets hasInvoice
        // even without the flag.
        assertEquals(listOf("" to false, "12" to true, "" to false, "" to false), docs.map { it.invoiceNumber to it.hasInvoice })

        val paid = rows("""{"id":1,"partner_id":6,"amount":-3.5}""", """{"id":2,"partner_id":6,"partner_name":"Алфа"}""")
            .toSettlementRows(mapOf(7 to "Друг"))
        // Partner 6 is missing from the map, so the first row falls back to its id and the second
        // uses partner_name.
        assertEquals(listOf("Партньор #6", "Алфа"), paid.map { it.partnerName })
    }

    @Test
    fun lineRowsPriceDeliveriesAtThePurchasePrice() {
        val lines = rows(
            """{"operation_type":1,"qtty":2,"price_in":3,"price_out":5,"partner_id":9,"lot":"null"}""",
            """{"operation_type":42,"qtty":2,"price_in":0,"price_out":5}""",
            """{"operation_type":2,"qtty":2,"price_in":3,"price_out":5,"company":"Алфа","lot":"A1"}""",
        ).toLineRows()
        // Only the type 1 row is priced at price_in 3. The others take price_out 5. Value is qtty
        // × price, for example 2 × 3 = 6.
        assertEquals(listOf(3.0, 5.0, 5.0), lines.map { it.price })
        assertEquals(listOf(6.0, 10.0, 10.0), lines.map { it.value })
        // No "Партньор #id" placeholder on document lines.
        assertEquals(listOf("", "", "Алфа"), lines.map { it.partnerName })
        assertEquals(listOf("", "", "A1"), lines.map { it.lot })
    }

    @Test
    fun unpaidRowsDropSettledDocumentsAndSortByDaysToDue() {
        val today = LocalDate.now()
        val unpaid = rows(
            """{"partner_id":4,"operation_type":0,"acct":11,"amount":20,"end_date":"${today.plusDays(5)}"}""",
            """{"partner_id":4,"operation_type":2,"document_number":12,"open_amount":0.00005,"amount":9}""",
            """{"partner_id":6,"company2":"Печат","document_number":14,"open_amount":1,"date":"bad"}""",
            """{"operation_type":34,"document_number":13,"open_amount":-4,"date":"${today.minusDays(2)}"}""",
        ).toUnpaidRows(mapOf(4 to ManagerApiClient.PartnerInfo("Делта ЕООД", "Делта")), 2, "Склад")
        // The 0.00005 row counts as settled and is dropped. The rest sort by days to due, -2
        // before 5, with the unparsable date last.
        assertEquals(listOf(13, 11, 14), unpaid.map { it.documentNumber })
        // Days come from end_date, or else from date. "bad" gives null.
        assertEquals(listOf(-2, 5, null), unpaid.map { it.daysUntilDue })
        // The first row has no open_amount, so its amount 20 is used.
        assertEquals(listOf(-4.0, 20.0, 1.0), unpaid.map { it.openAmount })
        // Rows with type 0 or no type read as 2. The type 0 row takes its document number 11 from
        // acct.
        assertEquals(listOf(34, 2, 2), unpaid.map { it.operationType })
        // Rows without partner_id show a dash. Known partners use the map's full and print names.
        // Partner 6 uses the id fallback and company2.
        assertEquals(listOf("—", "Делта ЕООД", "Партньор #6"), unpaid.map { it.partnerName })
        assertEquals(listOf("—", "Делта", "Печат"), unpaid.map { it.printName })
        assertEquals(listOf(2, 2, 2), unpaid.map { it.objectId })
    }

    @Test
    fun storeLotLinesKeepDatedStockMatchingTheSearch() {
        val lots = rows(
            """{"good_id":1,"item_name":"Сирене","lot":"S-2","qtty":3,"price":2,"end_date":"2030-05-02"}""",
            """{"good_id":2,"name":"Мляко","code":"103","lot":"M-1","qtty":1,"due_date":"2030-01-01"}""",
            """{"good_id":3,"item_name":"Сирене","lot":"S-0","qtty":0,"end_date":"2029-01-01"}""",
            """{"good_id":4,"item_name":"Сирене","lot":"S-9","qtty":5}""",
            """{"good_id":5,"item_name":"Захар","lot":"Z-1","qtty":-2,"end_date":"2029-01-01"}""",
        )
        val all = lots.toStoreLotLines("")
        // Rows with qtty 0 or no date are dropped, a negative qtty stays, and dates sort
        // ascending: 2029 before 2030-01-01 before 2030-05-02.
        assertEquals(listOf("Z-1", "M-1", "S-2"), all.map { it.lot })
        assertEquals(listOf(5, 2, 1), all.map { it.documentNumber })
        assertEquals(listOf("Захар", "Мляко", "Сирене"), all.map { it.itemName })
        assertEquals(6.0, all[2].value, 0.0)
        // The query is trimmed and matched case-insensitively. It also matches the code field.
        assertEquals(listOf("S-2"), lots.toStoreLotLines(" s-").map { it.lot })
        assertEquals(listOf("M-1"), lots.toStoreLotLines("103").map { it.lot })
    }

    @Test
    fun journalRowsReadTheFirstPresentKeyAndPayloadsParseFlexibly() {
        val row = rows(
            """{"InvoiceNumber":"0042","SumWithoutVAT":0,"Sum1Only":5,"VAT1Only":null,"VAT":"x","vat":2,"Partner":" ",
               "Company2":"Гама","SumWithVAT":12,"Тип документ":"Кредитно известие","DocType":"Фактура"}""",
        ).toJournalRows().single()
        // InvoiceNumber keeps its leading zeros, and SumWithoutVAT 0 counts as present.
        assertEquals("0042", row.invoiceNumber)
        assertEquals(0.0, row.sumWithoutVat, 0.0)
        // The non-numeric VAT is passed over for the lowercase vat 2, and the blank Partner for
        // Company2.
        assertEquals(2.0, row.vat, 0.0)
        assertEquals("Гама", row.partner)
        assertEquals("Кредитно известие", row.docType)

        // Blank text, an object without rows, and non-JSON text all give an empty array. An
        // object's rows array is unwrapped.
        assertEquals(0, parseArrayFlexible("  ").length())
        assertEquals(2, parseArrayFlexible(" [{}, {}]").length())
        assertEquals(1, parseArrayFlexible("""{"rows":[{}]}""").length())
        assertEquals(0, parseArrayFlexible("""{"error":"x"}""").length())
        assertEquals(0, parseArrayFlexible("Internal Server Error").length())
    }

    @Test
    fun settlementPartnersMatchNamesOrNumbersAndRankPrefixesFirst() {
        val beta = SettlementPartnerOption(1, "Бета Маркет", "Магазин", bulstat = "204567891", code = "1002")
        val alfa = SettlementPartnerOption(2, "Алфа", "Бакалия", code = "2001")
        val aval = SettlementPartnerOption(3, "Аваль", "", code = "б12")
        val all = listOf(beta, alfa, aval)
        fun ids(q: String) = rankSettlementPartners(all, q).map { it.partnerId }
        // Letters look in the names only (not Аваль's code), ties go by name.
        assertEquals(listOf(2, 1), ids("Б"))
        // Digits look in every field; a prefix ranks before a match inside.
        assertEquals(listOf(2, 1, 3), ids("2"))
        // With a space every token must match some field.
        assertEquals(listOf(1), ids("2 м"))
        // A blank query keeps every partner in input order.
        assertEquals(listOf(1, 2, 3), ids("  "))
    }

    @Test
    fun periodRangesReorderSwappedDates() {
        val to = LocalDate.of(2026, 3, 10)
        val from = LocalDate.of(2026, 3, 5)
        // Swapped dates are put in order. The datetime range ends at the next midnight, and the
        // document range ends on the last day itself.
        assertEquals("2026-03-05 00:00:00" to "2026-03-11 00:00:00", ReportPeriodMode.PERIOD.resolveRange(to, from))
        assertEquals("2026-03-05" to "2026-03-10", ReportPeriodMode.PERIOD.resolveDocumentDateRange(to, from))
    }
}
