/*
 * Renders one warehouse report chosen by ReportKind, plus a drill-down screen that lists the lines
 * of a single document. ReportScreen starts the matching ReportsViewModel loader, draws the shared
 * filter bar, the error text and the spinner, and then hands off to one private content composable
 * per kind. All data, loading and error state live in the view model, and these composables only
 * read its lists and flags. Tapping a document in DocumentMetaList calls onOpenDoc, which the
 * caller is expected to route to DocumentLinesScreen.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Each kind's content reads its own view-model list, except DocumentMetaList, which receives
 * vm.docRows directly. The search text is remembered without a key on kind, so text typed for
 * STOCK is still present after a switch to EXPIRING_LOTS while this screen stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScreen(
    kind: ReportKind,
    vm: ReportsViewModel,
    onBack: () -> Unit,
    onOpenDoc: (Int, Int, String) -> Unit,
) {
    var search by remember { mutableStateOf("") }
    // The filter bar hides the period controls for these three kinds, so only the object filter
    // applies to them.
    val showPeriod = kind != ReportKind.STOCK && kind != ReportKind.EXPIRING_LOTS && kind != ReportKind.UNPAID_DEBTS

    // Reruns on any change of kind, period mode, bounds or selected object, and Compose cancels
    // the previous run. search is not a key, so typing does not restart this effect; the two text
    // fields call their loaders themselves. STOCK and EXPIRING_LOTS pass the current search, so a
    // filter change keeps the typed text.
    LaunchedEffect(kind, vm.periodMode, vm.periodFrom, vm.periodTo, vm.selectedObjectId) {
        when (kind) {
            ReportKind.RECAPITULATION -> vm.loadRecapitulation()
            ReportKind.STOCK -> vm.loadStock(search)
            ReportKind.EXPIRING_LOTS -> vm.loadExpiringLots(search)
            ReportKind.DELIVERIES,
            ReportKind.SALES,
            ReportKind.STORNO,
            ReportKind.RECLAMATION,
            ReportKind.CREDIT -> vm.loadDocumentMeta(kind)
            ReportKind.PURCHASE_JOURNAL,
            ReportKind.SALES_JOURNAL -> vm.loadAccountingJournal(kind)
            ReportKind.SETTLEMENT -> vm.loadSettlementsReport()
            ReportKind.UNPAID_DEBTS -> vm.loadUnpaidDebts()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(kind.label, fontWeight = FontWeight.SemiBold)
                        // Uses the warehouse name when the selected id appears in vm.warehouses.
                        // Otherwise id 0 shows "Всички", and any other id, such as 7, shows "Обект
                        // 7".
                        val objectName = vm.warehouses.firstOrNull { it.id == vm.selectedObjectId }?.name
                            ?: if (vm.selectedObjectId == 0) "Всички" else "Обект ${vm.selectedObjectId}"
                        Text(
                            "Обект: $objectName",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ReportScreenSlots.backIcon)
                },
                actions = {
                    TextButton(
                        onClick = {
                            when (kind) {
                                // Mirrors the loader dispatch in the LaunchedEffect above. A new
                                // ReportKind must be added to both when blocks and to the content
                                // when below, where any unhandled kind falls into
                                // DocumentMetaList.
                                ReportKind.RECAPITULATION -> vm.loadRecapitulation()
                                ReportKind.STOCK -> vm.loadStock(search)
                                ReportKind.EXPIRING_LOTS -> vm.loadExpiringLots(search)
                                ReportKind.DELIVERIES, ReportKind.SALES, ReportKind.STORNO, ReportKind.RECLAMATION, ReportKind.CREDIT -> vm.loadDocumentMeta(kind)
                                ReportKind.PURCHASE_JOURNAL, ReportKind.SALES_JOURNAL -> vm.loadAccountingJournal(kind)
                                ReportKind.SETTLEMENT -> vm.loadSettlementsReport()
                                ReportKind.UNPAID_DEBTS -> vm.loadUnpaidDebts()
                            }
                        },
                        content = ReportScreenSlots.refreshText,
                    )
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The warehouse picker is always shown. Changing its values updates the view-model
            // fields that key the effect above, and that is how a reload starts.
            ReportFilterBar(
                vm = vm,
                showWarehousePicker = true,
                showPeriod = showPeriod,
            )
            // Every keystroke triggers a new load with the full text. No debounce is applied here.
            if (kind == ReportKind.STOCK) {
                OutlinedTextField(
                    value = search,
                    onValueChange = {
                        search = it
                        vm.loadStock(it)
                    },
                    label = { Text("Търсене") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            if (kind == ReportKind.EXPIRING_LOTS) {
                OutlinedTextField(
                    value = search,
                    onValueChange = {
                        search = it
                        vm.loadExpiringLots(it)
                    },
                    label = { Text("Код / баркод / име / партида") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // The error text and the spinner sit above the content rather than replacing it, so
            // earlier rows stay visible while a reload runs.
            vm.error?.let {
                Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
            }
            if (vm.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
            }

            when (kind) {
                ReportKind.RECAPITULATION -> RecapContent(vm.recapitulationText)
                ReportKind.STOCK -> StockTable(vm)
                ReportKind.EXPIRING_LOTS -> ExpiringLotsList(vm)
                ReportKind.PURCHASE_JOURNAL,
                ReportKind.SALES_JOURNAL -> JournalList(vm)
                ReportKind.SETTLEMENT -> SettlementList(vm)
                ReportKind.UNPAID_DEBTS -> UnpaidDebtsTable(vm)
                else -> DocumentMetaList(kind, vm.docRows, onOpenDoc)
            }
        }
    }
}

/**
 * Shows a recapitulation that arrives as plain text with one "label: value" pair per line. Null or
 * blank text shows the "Няма данни." placeholder.
 */
@Composable
private fun RecapContent(text: String?) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Blank lines are dropped before the empty check, so text made only of newlines also
        // counts as empty.
        val lines = (text ?: "").lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) {
            Text("Няма данни.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            lines.forEach { line ->
                // "label: value" lines; only the first colon separates, so values may contain colons
                val parts = line.split(":", limit = 2)
                // Lines without a colon are shown whole. For "Наличност в каса: 10:30", the label
                // is "Наличност в каса" and the value is "10:30".
                if (parts.size == 2) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            parts[0].trim(),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Labels containing "Налични" or "каса" get a bold value in the primary
                        // colour. contains is case-sensitive, so "Каса" with a capital letter does
                        // not match.
                        Text(
                            parts[1].trim(),
                            fontWeight = if (parts[0].contains("Налични") || parts[0].contains("каса")) {
                                FontWeight.Bold
                            } else {
                                FontWeight.SemiBold
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (parts[0].contains("каса") || parts[0].contains("Налични")) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    }
                } else {
                    Text(line)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
            }
        }
    }
}

/**
 * Lists settlement rows, topped by a period summary that appears only when there is at least one
 * row.
 */
@Composable
private fun SettlementList(vm: ReportsViewModel) {
    // The -0.001 threshold below keeps rounding residue from a sum of doubles, such as -0.0004,
    // from being flagged as a negative total.
    val total = vm.settlementRows.sumOf { it.amount }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (vm.settlementRows.isNotEmpty()) {
            item {
                ReportSummaryStrip(
                    label = "Общо за периода",
                    count = "${vm.settlementRows.size} ${documentCountLabel(vm.settlementRows.size)}",
                    amount = total,
                    isNegativeTotal = total < -0.001,
                )
            }
        }
        if (vm.settlementRows.isEmpty() && !vm.loading) item(content = ReportScreenSlots.noSettlementRowsText)
        // LazyColumn requires unique keys, so id and documentNumber together must not repeat
        // within settlementRows.
        items(vm.settlementRows, key = { "${it.id}-${it.documentNumber}" }) { row ->
            SettlementReportCard(row)
        }
    }
}

/**
 * Stock table whose rows expand to their lots. The summary strip shows the row count and
 * vm.stockTotalValue even when there are no rows.
 */
@Composable
private fun StockTable(vm: ReportsViewModel) {
    // Expansion is local UI state holding goodId values. It is not passed to the view model and is
    // lost when StockTable leaves composition.
    val expandedGoodIds = remember { mutableStateOf(setOf<Int>()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        item {
            ReportSummaryStrip(
                label = "Стойност на наличност",
                count = "${vm.stockRows.size} артикула",
                amount = vm.stockTotalValue,
            )
        }
        item { StockTableHeader() }
        // goodId serves both as the lazy key and as the expansion identity, so it must be unique
        // per row.
        items(vm.stockRows.size, key = { vm.stockRows[it].goodId }) { index ->
            StockTableRowItem(vm.stockRows, vm, expandedGoodIds)(this, index)
        }
    }
}

/**
 * Groups vm.lineRows by good and shows each group as a block of table rows. DocumentLinesScreen
 * reads the same vm.lineRows list.
 */
@Composable
private fun ExpiringLotsList(vm: ReportsViewModel) {
    // Grouping reruns only when the lineRows reference changes, not on every recomposition.
    val groups = remember(vm.lineRows) { groupExpiringLotRows(vm.lineRows) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // The empty state waits until loading ends, so it does not flash before the first result
        // arrives.
        if (groups.isEmpty() && !vm.loading) {
            item {
                ReportEmptyState(
                    icon = Icons.Outlined.Schedule,
                    title = "Няма партиди с гасящи срокове",
                    subtitle = "До 90 дни или изтекли. Обнови за повторна проверка.",
                )
            }
        } else {
            item { ExpiringLotsTableHeader() }
            // Groups are keyed by goodId, and the index parity alternates row shading: index 0
            // counts as even, 1 as odd.
            itemsIndexed(groups, key = { _, g -> g.goodId }) { index, group ->
                ExpiringLotTableGroupRows(group = group, isEven = index % 2 == 0)
            }
        }
    }
}

/**
 * Accounting journal for purchases or sales. The total sums sumWithVat over all rows.
 */
@Composable
private fun JournalList(vm: ReportsViewModel) {
    val total = vm.journalRows.sumOf { it.sumWithVat }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Unlike the settlement and document lists, this summary is always shown, even at a zero
        // count and a zero total, with the empty state below it.
        item {
            ReportSummaryStrip(
                label = "Общо с ДДС",
                count = "${vm.journalRows.size} ${documentCountLabel(vm.journalRows.size)}",
                amount = total,
            )
        }
        if (vm.journalRows.isEmpty() && !vm.loading) {
            item {
                ReportEmptyState(
                    icon = Icons.Outlined.Receipt,
                    title = "Няма записи за периода",
                    subtitle = "Промени обект или период и натисни Обнови.",
                )
            }
        }
        // The index is part of the key because invoice, document and partner can repeat across
        // journal rows. Identity therefore follows position, and reordering the list recreates the
        // items.
        itemsIndexed(
            vm.journalRows,
            key = { idx, row -> "$idx-${row.invoiceNumber}-${row.documentNumber}-${row.partner}" },
        ) { _, row ->
            JournalReportCard(row)
        }
    }
}

/**
 * Unpaid balances per partner document. The total sums openAmount, and the divider shares the
 * summary's lazy item so they scroll together.
 */
@Composable
private fun UnpaidDebtsTable(vm: ReportsViewModel) {
    val totalDebt = vm.unpaidRows.sumOf { it.openAmount }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        item {
            // This uses a strict < 0.0 check, so any negative sum, however small, is flagged. The
            // other lists use a -0.001 threshold.
            ReportSummaryStrip(
                label = "Общо салдо",
                count = "${vm.unpaidRows.size} ${documentCountLabel(vm.unpaidRows.size)}",
                amount = totalDebt,
                isNegativeTotal = totalDebt < 0.0,
            )
            HorizontalDivider()
        }
        item { UnpaidDebtsTableHeader() }
        items(
            vm.unpaidRows,
            key = { "${it.partnerId}-${it.operationType}-${it.documentNumber}" },
        ) { row ->
            UnpaidDebtsTableRow(row)
        }
    }
}

/**
 * Document list for the sales, deliveries and return-type kinds. Each card can open its document
 * through onOpenDoc.
 */
@Composable
private fun DocumentMetaList(
    kind: ReportKind,
    rows: List<DocMetaRow>,
    onOpenDoc: (Int, Int, String) -> Unit,
) {
    // For STORNO, CREDIT and RECLAMATION, each documentTotal is passed through absMoney before
    // summing. Other kinds sum the raw totals.
    val total = when (kind) {
        ReportKind.STORNO, ReportKind.CREDIT, ReportKind.RECLAMATION ->
            rows.sumOf { absMoney(it.documentTotal) }
        else -> rows.sumOf { it.documentTotal }
    }
    // Only CREDIT marks its cards as negative. The summary's negative flag comes from the sign of
    // the computed total instead.
    val isNegative = kind == ReportKind.CREDIT
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (rows.isNotEmpty()) {
            item {
                ReportSummaryStrip(
                    label = "Общо за периода",
                    count = "${rows.size} ${documentCountLabel(rows.size)}",
                    amount = total,
                    isNegativeTotal = total < -0.001,
                )
            }
        }
        items(rows, key = { "${it.operationType}-${it.documentNumber}" }) { row ->
            DocMetaCard(row, isNegative = isNegative, onOpenDoc = onOpenDoc)
        }
    }
}

/**
 * Shows one document's lines with a header card built from the first line and a total of all line
 * values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentLinesScreen(
    operationType: Int,
    documentNumber: Int,
    invoiceNumber: String = "",
    vm: ReportsViewModel,
    onBack: () -> Unit,
) {
    // Reloads only when operationType or documentNumber changes. A different invoiceNumber alone
    // does not restart the load.
    LaunchedEffect(operationType, documentNumber) {
        vm.loadDocumentLines(operationType, documentNumber)
    }
    // Date, partner, object and note are all taken from the first line, on the assumption that
    // every line of a document carries the same values. With no lines, the header card and the
    // item count are omitted.
    val meta = vm.lineRows.firstOrNull()
    val total = vm.lineRows.sumOf { it.value }
    // The invoice number is passed through sanitizeApiString before display, and the invoice row
    // is hidden when the result is blank.
    val invoice = sanitizeApiString(invoiceNumber)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${operationTypeLabel(operationType)} № $documentNumber", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ReportScreenSlots.documentLinesBackIcon)
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (vm.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
            vm.error?.let { Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (meta != null) {
                    item {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Each header field appears only when it is non-blank, so missing
                                // data leaves no empty labels.
                                if (meta.date.isNotBlank()) Text("Дата: ${formatDisplayDate(meta.date)}")
                                // An ISO-style timestamp with a 'T' separator is shown with a
                                // space instead and cut to 19 characters, which drops any
                                // fractional seconds or zone suffix.
                                if (meta.userRealTime.isNotBlank()) {
                                    Text(
                                        "Запис: ${meta.userRealTime.replace('T', ' ').take(19)}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                if (meta.partnerName.isNotBlank()) Text("Партньор: ${meta.partnerName}")
                                if (meta.objectName.isNotBlank()) Text("Обект: ${meta.objectName}")
                                if (invoice.isNotBlank()) {
                                    Text("Фактура № $invoice", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
                                }
                                if (meta.note.isNotBlank()) {
                                    Text("Забележка: ${meta.note}", style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Общо: ${formatEuro(total)}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("Артикули (${vm.lineRows.size})", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    }
                }
                // Lines have no key, so they are identified by position.
                items(vm.lineRows) { line -> DocLineItemCardFastSale(line) }
            }
        }
    }
}

@Composable
fun DocLineItemCardFastSale(line: LineRow) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(line.itemName, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (line.barcode.isNotBlank()) Text("Код: ${line.barcode}", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Quantity and price are hidden when exactly 0.0, while the value
                // is always shown, so a zero-value line still displays "Стойност".
                if (line.qtty != 0.0) Text("К-во: ${line.qtty}")
                if (line.price != 0.0) Text("Цена: ${formatEuro(line.price)}")
            }
            Text("Стойност: ${formatEuro(line.value)}", color = MaterialTheme.colorScheme.primary)
        }
    }
}
