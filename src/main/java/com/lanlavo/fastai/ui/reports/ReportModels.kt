/*
 * Turns a report period choice into query ranges, and formats amounts, quantities, dates and
 * labels for report screens. resolveRange gives timestamp bounds whose end is the start of the day
 * after the last day, so the end is exclusive. resolveDocumentDateRange gives both ends as plain
 * inclusive dates. Both read today from LocalDate.now() and put a reversed period back in order.
 * The other helpers map operation codes to labels and signs, and group expiring lots.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.util.AiDateNormalize
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * For PERIOD from day D to day E this gives midnight of D to midnight of E plus one, so all of day
 * E falls inside.
 */
fun ReportPeriodMode.resolveRange(
    periodFrom: LocalDate,
    periodToInclusive: LocalDate,
): Pair<String, String> {
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    val today = LocalDate.now()
    fun startOf(date: LocalDate) = date.atStartOfDay().format(fmt)
    fun nextDayStart(date: LocalDate) = date.plusDays(1).atStartOfDay().format(fmt)
    return when (this) {
        ReportPeriodMode.TODAY -> startOf(today) to nextDayStart(today)
        ReportPeriodMode.YESTERDAY -> {
            val d = today.minusDays(1)
            startOf(d) to nextDayStart(d)
        }
        ReportPeriodMode.PERIOD -> {
            // min and max let a period picked backwards still give a forward range.
            val from = minOf(periodFrom, periodToInclusive)
            val to = maxOf(periodFrom, periodToInclusive)
            startOf(from) to nextDayStart(to)
        }
    }
}

/**
 * Both ends are ISO dates with no time, so TODAY gives the same date twice.
 */
fun ReportPeriodMode.resolveDocumentDateRange(
    periodFrom: LocalDate,
    periodToInclusive: LocalDate,
): Pair<String, String> {
    val fmt = DateTimeFormatter.ISO_LOCAL_DATE
    val today = LocalDate.now()
    return when (this) {
        ReportPeriodMode.TODAY -> today.format(fmt) to today.format(fmt)
        ReportPeriodMode.YESTERDAY -> {
            val d = today.minusDays(1)
            d.format(fmt) to d.format(fmt)
        }
        ReportPeriodMode.PERIOD -> {
            val from = minOf(periodFrom, periodToInclusive)
            val to = maxOf(periodFrom, periodToInclusive)
            from.format(fmt) to to.format(fmt)
        }
    }
}

fun formatMoney(v: Double): String = String.format("%.2f", v)

fun formatEuro(v: Double): String = formatMoney(v)

/**
 * Values within 0.0001 of a whole number print with no decimals, so 3.00004 gives "3" and 2.5
 * gives "2.500".
 */
fun formatQty(v: Double): String =
    if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.0001) {
        "${kotlin.math.round(v).toLong()}"
    } else {
        String.format("%.3f", v)
    }

/**
 * Codes not listed show as the word "Операция" followed by the number.
 */
fun operationTypeLabel(operationType: Int): String = when (operationType) {
    1, 42 -> "Доставка"
    2, 16 -> "Продажба"
    19 -> "Заявка"
    26 -> "Дебитно"
    27 -> "Кредитно"
    34 -> "Сторно"
    else -> "Операция $operationType"
}

/**
 * Only the absolute value is used, so the incoming sign is ignored, and amounts of 0.0001 or less
 * become 0.0. For example, (27, 12.5) and (27, -12.5) both give -12.5, while (2, -12.5) gives
 * 12.5.
 */
fun settlementSignedAmount(operationType: Int, openAmount: Double): Double {
    val absAmount = kotlin.math.abs(openAmount)
    if (absAmount <= 0.0001) return 0.0
    return when (operationType) {
        1, 27, 34, 42 -> -absAmount
        else -> absAmount
    }
}

/**
 * Methods 1 and 3 always use fixed labels, while 2 and unknown methods prefer typeName when it is
 * not blank.
 */
fun paymentMethodLabel(method: Int, typeName: String): String = when (method) {
    1 -> "В брой"
    2 -> typeName.ifBlank { "Превод по сметка" }
    3 -> "С карта"
    else -> typeName.ifBlank { "Плащане" }
}

/**
 * Falls back to fallbackDate when endDate is blank, and short or unparsable text gives null. Past
 * dates give negative days and today gives 0.
 */
fun daysUntilDue(endDate: String, fallbackDate: String): Int? {
    val raw = endDate.ifBlank { fallbackDate }.take(10)
    if (raw.length < 10) return null
    val parsed = runCatching { LocalDate.parse(raw.take(10)) }.getOrNull() ?: return null
    return ChronoUnit.DAYS.between(LocalDate.now(), parsed).toInt()
}

fun absMoney(v: Double): Double = kotlin.math.abs(v)

fun isPurchaseOp(operationType: Int): Boolean = operationType == 1 || operationType == 42

/**
 * Covers every code that operationTypeLabel names except 19.
 */
fun isSettlementDebtOperation(operationType: Int): Boolean = when (operationType) {
    1, 2, 16, 26, 27, 34, 42 -> true
    else -> false
}

/**
 * Trims text from the API; a JSON null that arrives as "null" gives "".
 */
fun sanitizeApiString(v: String): String = v.trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

/**
 * Only exactly 1 takes the singular form, and 0 takes the plural.
 */
fun documentCountLabel(count: Int): String = if (count == 1) "документ" else "документа"

/**
 * "2026-03-05…" gives "05.03.2026"; text that is no date is shown as it is.
 */
fun formatDisplayDate(raw: String): String = AiDateNormalize.toBulgarian(raw)

/**
 * toStoreLotLines keeps the good id in documentNumber; groups follow the order of their first lot.
 */
fun groupExpiringLotRows(rows: List<LineRow>): List<ExpiringLotsItemGroup> =
    rows.groupBy { it.documentNumber }.map { (goodId, lots) ->
        ExpiringLotsItemGroup(goodId, lots.first().itemCode, lots.first().itemName, lots)
    }
