/*
 * Compose screen for settling a client's unpaid debts by bank, in two phases switched by
 * selectedPrintKey. While the key is null, a search field (typed, or filled from a scanned QR
 * code) drives a debounced partner search in the ReportsViewModel and lists the matches. Picking a
 * partner sets the key and partner ids, and an effect then loads that client's debts. The debt
 * phase keeps the vm rows whose label equals the key, tracks ticked rows in a map, totals their
 * open amounts and hands them to vm.settleSelectedBank.
 */
package com.lanlavo.fastai.ui.settlement

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastai.ui.reports.ReportFilterBar
import com.lanlavo.fastai.ui.reports.ReportsViewModel
import com.lanlavo.fastai.ui.reports.SettlementPartnerOption
import com.lanlavo.fastai.ui.reports.UnpaidDebtRow
import com.lanlavo.fastai.ui.reports.formatEuro
import com.lanlavo.fastai.util.AiDateNormalize
import com.lanlavo.fastai.util.CatalogTextSearch
import com.lanlavo.fastai.util.portraitQrScanOptions
import kotlinx.coroutines.delay

/**
 * Builds new portrait scan options for each launch, with a prompt that asks the user to scan the
 * BULSTAT/EIK code.
 */
private fun settlementBulstatQrOptions(): ScanOptions =
    portraitQrScanOptions("Сканирайте QR с БУЛСТАТ/ЕИК")

/**
 * Екран за банково уреждане.
 * Потребителят търси/избира клиент на един ред, след което се зареждат само неговите задължения.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BankSettlementScreen(
    vm: ReportsViewModel,
    onBack: () -> Unit
) {
    // Used only for the camera permission check in launchBulstatQrScan.
    val context = LocalContext.current
    // Shared by the text field and the QR result; every change restarts the debounced search
    // effect below.
    var searchText by remember { mutableStateOf("") }
    // Null means the search phase. Otherwise it holds a label that is compared with each debt
    // row's label in filteredRows, so it must take the same form as that label.
    var selectedPrintKey by remember { mutableStateOf<String?>(null) }
    // Sent together with the print key to vm.loadSettlementDebtsForClient; in this screen it only
    // ever holds the single partnerId of the picked partner.
    var selectedPartnerIds by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Maps a row key of the form "objectId:partnerId:operationType:documentNumber" to its ticked
    // state; a missing entry and false both mean unticked. Because it is snapshot state, each edit
    // recomposes the select-all icon, the total and the pay button.
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    var qrScanError by remember { mutableStateOf<String?>(null) }

    // An empty or cancelled scan returns with no message. A result with no BULSTAT/EIK shows an
    // error. Otherwise the code becomes the search text, which starts the debounced partner
    // search.
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            val raw = result?.contents?.trim().orEmpty()
            if (raw.isEmpty()) return@rememberLauncherForActivityResult
            val bulstat = CatalogTextSearch.extractBulstatFromQr(raw)
            if (bulstat.isBlank()) {
                qrScanError = "QR кодът не съдържа БУЛСТАТ/ЕИК."
                return@rememberLauncherForActivityResult
            }
            qrScanError = null
            searchText = bulstat
        }
    )
    // When permission is granted, the scan starts at once, so the user does not have to tap the
    // scan button again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                scanLauncher.launch(settlementBulstatQrOptions())
            } else {
                qrScanError = "Нужно е разрешение за камерата."
            }
        }
    )
    // Clears any earlier scan error first, then either scans right away or asks for the camera
    // permission; the permission launcher's result then decides whether to scan.
    fun launchBulstatQrScan() {
        qrScanError = null
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            scanLauncher.launch(settlementBulstatQrOptions())
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. It resets the local
    // state before calling vm.prepareSettlementScreen.
    LaunchedEffect(Unit) {
        selectedPrintKey = null
        selectedPartnerIds = emptySet()
        checked.clear()
        searchText = ""
        qrScanError = null
        vm.prepareSettlementScreen()
    }

    // Търсене при писане със забавяне, докато не е избран клиент.
    LaunchedEffect(searchText, selectedPrintKey) {
        // After a client is picked, typing has no effect on the partner search; the effect runs
        // again when the key goes back to null.
        if (selectedPrintKey != null) return@LaunchedEffect
        val q = searchText.trim()
        if (q.isEmpty()) { vm.clearSettlementPartnerSearch(); return@LaunchedEffect }
        // Queries shorter than 2 characters clear the results instead of searching, which matches
        // the hint shown under the field.
        if (q.length < 2) { vm.clearSettlementPartnerSearch(); return@LaunchedEffect }
        // Debounce: a keystroke within 320 ms changes searchText, which cancels this coroutine and
        // starts a new one. For example, typing "ab" and then "abc" quickly sends only "abc".
        delay(320)
        // Reads the current state again after the wait, so the search is skipped if the trimmed
        // text no longer equals the query.
        if (searchText.trim() != q) return@LaunchedEffect
        vm.searchSettlementPartners(q)
    }

    // Runs again when the picked client, its partner ids or vm.selectedObjectId changes. The ticks
    // are cleared first, so keys from an earlier load cannot count toward the new selection.
    LaunchedEffect(selectedPrintKey, selectedPartnerIds, vm.selectedObjectId) {
        val key = selectedPrintKey ?: return@LaunchedEffect
        checked.clear()
        vm.loadSettlementDebtsForClient(key, selectedPartnerIds)
    }

    // Само редовете, чието име за печат (или име на партньор) съвпада с избрания клиент
    val filteredRows = remember(vm.unpaidRows, selectedPrintKey) {
        // A row's label is its printName, then its partnerName if that is blank, then "Партньор
        // #id". For example, a row with a blank printName and partnerName "X" matches the key "X".
        // With no client picked, the list is empty.
        val key = selectedPrintKey ?: return@remember emptyList<UnpaidDebtRow>()
        vm.unpaidRows.filter { row ->
            val label = row.printName
                .ifBlank { row.partnerName }
                .ifBlank { "Партньор #${row.partnerId}" }
            label == key
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Банково уреждане") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Search phase: field, filters, messages and partner list. The else branch is the debt
            // phase for the picked client.
            if (selectedPrintKey == null) {
                // Избор само на един клиент
                OutlinedTextField(
                    value = searchText,
                    onValueChange = {
                        searchText = it
                        qrScanError = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    label = { Text("Търсене на клиент") },
                    placeholder = { Text("Име или БУЛСТАТ/ЕИК") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.Top) {
                            if (searchText.isNotEmpty()) {
                                // Clearing the text also restarts the search effect, which then
                                // clears the partner results.
                                IconButton(onClick = { searchText = "" }) {
                                    Icon(Icons.Default.Clear, contentDescription = "Изчисти")
                                }
                            }
                            IconButton(onClick = { launchBulstatQrScan() }) {
                                Icon(
                                    Icons.Default.QrCodeScanner,
                                    contentDescription = "Скенирай QR с БУЛСТАТ"
                                )
                            }
                        }
                    },
                    singleLine = true
                )
                // The same filter bar appears in both phases, so a filter change in the debt phase
                // reaches the debt-loading effect through vm.selectedObjectId.
                ReportFilterBar(vm, showDefinedFilter = false, showSalesCheckbox = true)
                vm.error?.let { Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }
                qrScanError?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                }
                Text(
                    "Задълженията се зареждат след избор на клиент.",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The checks run in order: empty text, too short, search busy or results not ready
                // (spinner), and only then the count and the list.
                if (searchText.isBlank()) {
                    Text(
                        "Въведете поне 2 символа или сканирайте QR на БУЛСТАТА.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                } else if (searchText.trim().length < 2) {
                    Text(
                        "Въведете още символи за търсене…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                } else if (vm.settlementSearchBusy || !vm.settlementPartnersReady) {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                } else {
                    Text(
                        "${vm.settlementPartners.size} клиента",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        if (vm.settlementPartners.isEmpty()) {
                            item {
                                Text(
                                    "Няма клиенти с това име.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(16.dp)
                                )
                            }
                        } else {
                            // Lazy keys must be unique, so each partnerId may appear only once in
                            // vm.settlementPartners.
                            items(
                                items = vm.settlementPartners,
                                key = { it.partnerId }
                            ) { partner ->
                                SettlementPartnerItem(partner, selectedPartnerIds) { ids, print ->
                                    selectedPartnerIds = ids
                                    // Setting the key switches to the debt phase and starts the
                                    // debt-loading effect.
                                    selectedPrintKey = print
                                }
                            }
                        }
                    }
                }
            } else {
                ReportFilterBar(vm, showDefinedFilter = false, showSalesCheckbox = true)
                vm.error?.let { Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }
                vm.settleMessage?.let { Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary) }
                // The spinner appears above the client header while debts load; the empty-state
                // text below is held back for the same time.
                if (vm.loading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))

                val printKey = selectedPrintKey.orEmpty()
                // True only when there is at least one row and every row is ticked; an empty list
                // gives false, so the icon shows "mark all".
                val allSelectedInPrint = filteredRows.isNotEmpty() && filteredRows.all { row ->
                    checked["${row.objectId}:${row.partnerId}:${row.operationType}:${row.documentNumber}"] == true
                }

                // Заглавие с име и връщане към избора на клиент
                Text(
                    printKey,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Returns to the search phase but keeps searchText, so the search
                            // effect runs again and, for text of 2 or more characters, shows the
                            // same results after the delay.
                            selectedPrintKey = null
                            selectedPartnerIds = emptySet()
                            checked.clear()
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Зареждане/празно състояние
                if (vm.loading) {
                    // Само спинер
                } else if (filteredRows.isEmpty()) {
                    // Shown only after loading ends with no rows that match the client's label.
                    Text(
                        "Няма открити задължения за този клиент при избрания обект.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }

                // weight(1f) lets the list take the remaining height, which keeps the total and
                // the pay button visible below it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    if (filteredRows.isNotEmpty()) {
                        item(key = "select_all") {
                            val enabled = !vm.loading
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = enabled) {
                                        // When everything is ticked, a tap clears the whole map.
                                        // When any row is unticked (none or only some), the tap
                                        // ticks every listed row.
                                        if (allSelectedInPrint) {
                                            checked.clear()
                                        } else {
                                            filteredRows.forEach { row ->
                                                checked["${row.objectId}:${row.partnerId}:${row.operationType}:${row.documentNumber}"] = true
                                            }
                                        }
                                    }
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier.size(48.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    val contentDescription =
                                        if (allSelectedInPrint) "Премахни всички" else "Маркирай всички"
                                    Icon(
                                        imageVector = Icons.Default.DoneAll,
                                        contentDescription = contentDescription,
                                        modifier = Modifier.size(22.dp),
                                        tint = if (allSelectedInPrint) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                    // The lazy key joins the four fields with hyphens and the tick key joins them
                    // with colons. Two rows that share all four fields would clash in both.
                    items(
                        count = filteredRows.size,
                        key = { i ->
                            val row = filteredRows[i]
                            "${row.objectId}-${row.partnerId}-${row.operationType}-${row.documentNumber}"
                        }
                    ) { index ->
                        val row = filteredRows[index]
                        val key = "${row.objectId}:${row.partnerId}:${row.operationType}:${row.documentNumber}"
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Flips the tick: a missing entry or false becomes true, and
                                    // true becomes false.
                                    checked[key] = checked[key] != true
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(row.orderNumberDisplay, style = MaterialTheme.typography.bodyMedium)
                                // Turns the stored date into DD.MM.YYYY through formatOrderDate.
                                Text(formatOrderDate(row.orderDate), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(row.documentNumber.toString(), style = MaterialTheme.typography.bodySmall)
                                Text(formatEuro(row.openAmount), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        HorizontalDivider()
                    }
                }
                // Сума и плащане на избраните редове на клиента
                val selection = filteredRows.filter {
                    checked["${it.objectId}:${it.partnerId}:${it.operationType}:${it.documentNumber}"] == true
                }
                val selectionSum = selection.sumOf { row -> row.openAmount }
                Text(
                    text = "Избрано: ${formatEuro(selectionSum)}",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    fontWeight = FontWeight.Medium
                )
                // The ticked rows are passed unchanged, and the ticks are not cleared here; the
                // button is disabled while loading or when nothing is ticked.
                Button(
                    onClick = { vm.settleSelectedBank(selection) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    enabled = !vm.loading && selection.isNotEmpty()
                ) {
                    Text("Плати")
                }
            }
        }
    }
}

/**
 * Един клиент от търсенето. Изборът подава неговия partnerId и името за печат, в същия вид като
 * етикета на редовете със задължения.
 */
@Composable
private fun SettlementPartnerItem(
    partner: SettlementPartnerOption,
    selectedIds: Set<Int>,
    onPick: (Set<Int>, String) -> Unit
) {
    // A tap passes a one-element set with this partnerId and the partner's printName, which
    // becomes the label that debt rows are matched against.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(setOf(partner.partnerId), partner.printName) }
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // selectedIds only changes the colour of the name here; it does not affect what a tap
        // passes.
        Text(
            partner.displayName,
            fontWeight = FontWeight.SemiBold,
            color = if (partner.partnerId in selectedIds) MaterialTheme.colorScheme.primary else Color.Unspecified
        )
        // The print name line appears only when company2 is non-blank and differs from company.
        if (partner.company2.isNotBlank() && partner.company2 != partner.company) {
            Text(
                "Име за печат: ${partner.company2}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Builds the detail line from the code (prefixed "Код:"), the BULSTAT or else the tax
            // number, and the city, and drops any blank parts.
            listOf(
                if (partner.code.isNotBlank()) "Код:${partner.code}" else "",
                partner.bulstat.ifBlank { partner.taxNo },
                partner.city
            ).filter { it.isNotBlank() }.forEach {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // Placed outside the clickable Column, so the divider is not part of the tap target.
    HorizontalDivider()
}

/** Датата на документа за показване: DD.MM.YYYY. */
private fun formatOrderDate(date: String): String = AiDateNormalize.toBulgarian(date)
