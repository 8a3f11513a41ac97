package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.optIntAny
import com.lanlavo.fastai.data.optPartnerId
import com.lanlavo.fastai.util.CatalogTextSearch
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.toDocMetaRows(names: Map<Int, String> = emptyMap()): List<DocMetaRow> =
    buildList {
        for (i in 0 until length()) {
            // Entries that are not JSON objects are skipped.
            val o = optJSONObject(i) ?: continue
            val invoiceNumberValue = sanitizeApiString(o.optString("invoice_number"))
            val relatedInvoiceNumberValue = sanitizeApiString(o.optString("related_invoice_number"))
            val partnerId = optPartnerId(o)
            val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
            // Name order is the row's own fields, then the names map, then a "Партньор #id"
            // placeholder. With no positive id it stays blank.
            val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }.ifBlank { if (partnerId > 0) "Партньор #$partnerId" else "" }
            add(
                DocMetaRow(
                    operationType = o.optIntAny("operation_type", "operationType"),
                    documentNumber = o.optIntAny("document_number", "documentNumber"),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    documentTime = o.optString("user_real_time"),
                    documentDate = o.optString("document_date"),
                    documentTotal = o.optDouble("document_total"),
                    openAmount = o.optDouble("open_amount"),
                    hasInvoice = o.optBoolean("has_invoice") || invoiceNumberValue.isNotBlank(),
                    invoiceNumber = invoiceNumberValue,
                    relatedInvoiceNumber = relatedInvoiceNumberValue,
                    hasFiscalBon = o.optBoolean("has_fiscal_bon"),
                ),
            )
        }
    }

internal fun JSONArray.toLineRows(names: Map<Int, String> = emptyMap()): List<LineRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        val operationType = o.optIntAny("operation_type", "operationType")
        val qtty = o.optDouble("qtty", 0.0)
        val priceOut = o.optDouble("price_out", 0.0)
        val priceInRaw = o.optDouble("price_in", 0.0)
        // Purchases use the purchase price when it is set; everything else uses the sale price.
        val priceInEffective =
            if (isPurchaseOp(operationType) && priceInRaw != 0.0) {
                priceInRaw
            } else {
                priceOut
            }
        val partnerId = optPartnerId(o)
        val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
        // No placeholder here, so an unresolved partner stays blank.
        val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }

        add(
            LineRow(
                documentNumber = o.optIntAny("document_number", "documentNumber"),
                operationType = operationType,
                date = o.optString("date"),
                documentTime = o.optString("user_real_time"),
                itemCode = o.optString("item_code"),
                itemName = o.optString("item_name"),
                partnerName = partnerName,
                objectFrom = o.optString("object_name"),
                objectTo = o.optString("note"),
                qtty = qtty,
                measure = o.optString("measure1"),
                price = priceInEffective,
                sum = qtty * priceInEffective,
                discount = o.optDouble("discount", 0.0),
                vatRate = o.optDouble("vat_rate", 0.0),
                lot = sanitizeApiString(o.optString("lot")),
                endDate = sanitizeApiString(o.optString("end_date")),
                lotProductionDate = sanitizeApiString(o.optString("lot_production_date")),
                serialNumber = sanitizeApiString(o.optString("serial_number")),
                storageLocation = sanitizeApiString(o.optString("storage_location"))
            )
        )
    }
}

/**
 * Values are trimmed, and blank ones are skipped. Returns "" when no key has text.
 */
private fun firstNonBlankValue(o: JSONObject, vararg keys: String): String =
    keys
        .asSequence()
        .map { key -> o.optString(key).trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()

/**
 * Skips keys that are absent, JSON null or not numeric (NaN). The first present number wins even
 * when it is zero, so {"SumWithoutVAT": 0, "Sum1Only": 5} gives 0.0. Returns 0.0 when no key
 * qualifies.
 */
private fun firstPresentDouble(o: JSONObject, vararg keys: String): Double =
    keys.firstNotNullOfOrNull { key ->
        when {
            !o.has(key) || o.isNull(key) -> null
            else -> o.optDouble(key).takeUnless(Double::isNaN)
        }
    } ?: 0.0

internal fun JSONArray.toJournalRows(): List<JournalRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        add(
            JournalRow(
                invoiceNumber =
                    sanitizeApiString(
                        firstNonBlankValue(o, "InvoiceAcct", "InvoiceNumber", "invoice_number")
                    ),
                invoiceDate = firstNonBlankValue(o, "InvoiceDate", "invoice_date"),
                docType = firstNonBlankValue(o, "Тип документ", "DocType", "doc_type"),
                partner = firstNonBlankValue(o, "Partner", "partner", "Company2"),
                bulstat = firstNonBlankValue(o, "Bulstat", "bulstat"),
                taxNo = firstNonBlankValue(o, "TaxNo", "tax_no"),
                paymentType = firstNonBlankValue(o, "PaymentType", "Name", "payment_type"),
                sumWithoutVat = firstPresentDouble(o, "SumWithoutVAT", "Sum1Only", "sum_without_vat"),
                vat = firstPresentDouble(o, "VAT1Only", "VAT", "vat"),
                sumWithVat = firstPresentDouble(o, "SumWithVAT", "sum_with_vat"),
                objectName = firstNonBlankValue(o, "Обект", "object_name", "Object"),
                documentDate = firstNonBlankValue(o, "Дата на Документа", "document_date", "Date"),
                documentNumber = firstNonBlankValue(o, "Номер на Документа", "document_number", "Acct")
            )
        )
    }
}

internal fun JSONArray.toStoreLotLines(search: String): List<LineRow> {
    val query = search.trim().lowercase()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val qtty = o.optDouble("qtty", 0.0)
            // Zero-quantity lots are skipped, and lots with no end or due date are skipped below.
            // Only stock with an expiry is listed.
            if (abs(qtty) < 0.0001) continue
            val endDate = o.optString("end_date").ifBlank { o.optString("due_date") }.trim()
            if (endDate.isBlank()) continue

            val itemName = o.optString("item_name").ifBlank { o.optString("name") }
            val itemCode = o.optString("item_code").ifBlank { o.optString("code") }
            val barcode = o.optString("barcode").ifBlank { o.optString("barcode1").ifBlank { o.optString("bar_code") } }
            val lot = o.optString("lot")

            // An empty query keeps every row. Otherwise it does a case-insensitive substring match
            // on name, code, barcode or lot.
            val matches =
                query.isEmpty() ||
                    listOf(itemName, itemCode, barcode, lot)
                        .any { it.lowercase().contains(query) }
            if (!matches) continue

            add(
                LineRow(
                    documentNumber = o.optInt("good_id"),
                    operationType = 0,
                    date = endDate,
                    documentTime = "",
                    itemCode = itemCode,
                    itemName = itemName,
                    partnerName = "",
                    objectFrom = "",
                    objectTo = "",
                    qtty = qtty,
                    measure = o.optString("measure1"),
                    price = o.optDouble("price", 0.0),
                    sum = qtty * o.optDouble("price", 0.0),
                    discount = 0.0,
                    vatRate = 0.0,
                    lot = lot,
                    endDate = endDate,
                    lotProductionDate =
                        o.optString("lot_production_date").ifBlank { o.optString("production_date") },
                    serialNumber = o.optString("serial_number"),
                    storageLocation = o.optString("storage_location")
                )
            )
        }
    }.sortedBy { it.endDate }
}

internal fun JSONArray.toUnpaidRows(
    directory: Map<Int, ManagerApiClient.PartnerInfo> = emptyMap(),
    objectId: Int = 0,
    objectName: String = "",
): List<UnpaidDebtRow> = buildList {
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        // Uses "open_amount", then "amount", then 0.0.
        val openAmount = o.optDouble("open_amount", o.optDouble("amount", 0.0))
        // Amounts within 0.0001 of zero are dropped so rounding leftovers do not show as debts.
        if (kotlin.math.abs(openAmount) <= 0.0001) continue
        val documentDate = o.optString("date").ifBlank { o.optString("user_real_time") }
        val endDate = o.optString("end_date")
        val partnerId = optPartnerId(o)
        // Shadows the parameter. From here it is this partner's entry, or null.
        val directory = directory[partnerId]
        val partnerName =
            firstNonBlankValue(o, "partner_name", "company", "name").ifBlank {
                directory?.displayName.orEmpty()
            }.ifBlank {
                // Unlike the other row builders, a row with no partner id shows "—" rather than
                // blank.
                if (partnerId > 0) "Партньор #$partnerId" else "—"
            }
        // Prefers company2, then the directory print name. partnerName is never blank, so
        // reportName is never blank either.
        val reportName = firstNonBlankValue(o, "company2", "Company2").ifBlank {
            directory?.printName.orEmpty()
        }.ifBlank { partnerName }
        // A missing operation type (0) falls back to 2.
        val operationType = o.optIntAny("operation_type", "operationType").takeIf { it != 0 } ?: 2
        val documentNumber = o.optIntAny("document_number", "documentNumber", "acct", "Acct")

        add(
            UnpaidDebtRow(
                partnerId = partnerId,
                partnerName = partnerName,
                reportName = reportName,
                objectId = objectId,
                objectName = objectName,
                operationType = operationType,
                documentNumber = documentNumber,
                amount = openAmount,
                documentDate = documentDate,
                endDate = endDate,
                daysUntilDue = daysUntilDue(endDate, documentDate),
            ),
        )
    }
}.sortedBy { it.daysUntilDue ?: 9999 }

internal fun JSONArray.toSettlementRows(names: Map<Int, String> = emptyMap()): List<SettlementRow> =
    buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val partnerId = optPartnerId(o)
            val directPartnerName = firstNonBlankValue(o, "partner_name", "company", "company2")
            val partnerName = directPartnerName.ifBlank { names[partnerId].orEmpty() }

            add(
                SettlementRow(
                    id = o.optInt("id"),
                    operationType = o.optIntAny("operation_type", "operationType"),
                    documentNumber = o.optIntAny("document_number", "documentNumber"),
                    partnerName = partnerName.ifBlank { if (partnerId > 0) "Партньор #$partnerId" else "" },
                    amount = o.optDouble("amount"),
                    paymentTypeName = o.optString("payment_type_name"),
                    paymentType = o.optInt("payment_method"),
                    date = o.optString("user_real_time"),
                ),
            )
        }
    }

/**
 * Blank or unrecognised text gives an empty array. Malformed text that starts with '[' or '{'
 * throws JSONException.
 */
internal fun parseArrayFlexible(text: String): JSONArray =
    when {
        text.isBlank() -> JSONArray()
        text.trimStart().startsWith("[") -> JSONArray(text)
        text.trimStart().startsWith("{") -> {
            val obj = JSONObject(text)
            // An object payload is accepted only if it wraps its rows in "items" or "rows".
            obj.optJSONArray("items") ?: obj.optJSONArray("rows") ?: JSONArray()
        }
        else -> JSONArray()
    }

internal fun rankSettlementPartners(
    partners: List<SettlementPartnerOption>,
    searchQuery: String,
): List<SettlementPartnerOption> {
    // True when the query contains whitespace. Then every token must appear in some field;
    // otherwise only the first token is checked.
    val numeric = CatalogTextSearch.hasWhitespace(searchQuery)
    val tokens = CatalogTextSearch.tokens(searchQuery)
    // With no tokens the input list is returned unchanged and unsorted.
    if (tokens.isEmpty()) return partners
    val filtered =
        partners.filter { partner ->
            val company = CatalogTextSearch.normalizeField(partner.company)
            val company2 = CatalogTextSearch.normalizeField(partner.company2)
            val code = CatalogTextSearch.normalizeField(partner.code)
            val taxNo = CatalogTextSearch.normalizeField(partner.taxNo)
            val bulstat = CatalogTextSearch.normalizeField(partner.bulstat)
            val fields = listOf(company, company2, code, taxNo, bulstat)

            if (!numeric) {
                // A single token with letters only searches the names; an all-digit one searches every field.
                val first = tokens.first()
                if (first.any { !it.isDigit() }) {
                    company.contains(first) || company2.contains(first)
                } else {
                    fields.any { it.contains(first) }
                }
            } else {
                tokens.all { token -> fields.any { it.contains(token) } }
            }
        }
    // Orders by prefix rank over the same fields the filter used, and ties by normalized display
    // name.
    return filtered.sortedWith(
        compareBy<SettlementPartnerOption> {
            CatalogTextSearch.prefixRank(rankFields(it, tokens), tokens)
        }
            .thenBy { CatalogTextSearch.normalizeField(it.displayName) },
    )
}

private fun rankFields(
    partner: SettlementPartnerOption,
    tokens: List<String>,
): Sequence<String> {
    val company = CatalogTextSearch.normalizeField(partner.company)
    val company2 = CatalogTextSearch.normalizeField(partner.company2)
    val code = CatalogTextSearch.normalizeField(partner.code)
    val taxNo = CatalogTextSearch.normalizeField(partner.taxNo)
    val bulstat = CatalogTextSearch.normalizeField(partner.bulstat)
    // True only for a non-empty, all-digit first token. This matches the filter rule, so code, tax
    // number and bulstat count for ranking only when they could have matched.
    val hasNumericToken = tokens.firstOrNull().orEmpty().all(Char::isDigit) && tokens.firstOrNull().orEmpty().isNotEmpty()
    return if (hasNumericToken) {
        sequenceOf(company, company2, code, taxNo, bulstat)
    } else {
        sequenceOf(company, company2)
    }
}
