/*
 * Builds the delivery request screen: the user picks an object, sees the configured partner,
 * searches goods, adds them as lines with quantities and submits. The composables hold no state of
 * their own. They read every value from DeliveryRequestViewModel and send each click or edit back
 * to it as a call. While the search has hits, the hit list takes the place of the line list, so
 * picking a hit with addGood is the only way to grow the lines. DeliveryLineCard draws one line
 * and writes quantity edits straight into that line's qtyText. money formats the prices shown on
 * each card.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Lays out a fixed header card (object and partner), then the search field, then either the search
 * hits or the request lines, and at the bottom the messages and the submit button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryRequestScreen(vm: DeliveryRequestViewModel, onBack: () -> Unit) {
    val scheme = MaterialTheme.colorScheme

    // The Unit key makes this effect run once each time the screen enters composition, not on
    // every recomposition. Config is reloaded first and then messages are cleared, so an error or
    // success text from an earlier visit is not shown on return.
    LaunchedEffect(Unit) { vm.reloadConfig(); vm.clearMessages() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Заявка за доставка") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The object id decides first: any id of zero or less shows a dash even if a
                    // name is set. A valid id uses the name, or "#id" when the name is blank; for
                    // example id 7 with a blank name gives "#7".
                    val objLabel = when {
                        vm.objectId <= 0 -> "—"
                        vm.objectName.isNotBlank() -> vm.objectName
                        else -> "#${vm.objectId}"
                    }
                    Text("Обект: $objLabel",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold)
                    OutlinedButton(
                        onClick = { vm.toggleObjectPicker() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The button label has three states: close while the picker is open,
                        // otherwise change or choose depending on whether an object is already
                        // set.
                        Text(
                            if (vm.objectPickerOpen) "Затвори избора на обект"
                            else if (vm.objectId > 0) "Смени обект" else "Избери обект"
                        )
                    }
                    // Loading, error and item list are checked separately, so a spinner, an error
                    // and old items can all show at the same time.
                    if (vm.objectPickerOpen) {
                        if (vm.objectLoading) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Text("Зареждане…", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        vm.objectError?.let {
                            Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        if (vm.objectItems.isNotEmpty()) {
                            // The list sits inside a non-lazy Column, so it needs a bounded
                            // height; the 220dp cap keeps a long object list from pushing out the
                            // rest of the card.
                            LazyColumn(
                                Modifier.fillMaxWidth().heightIn(max = 220.dp)
                            ) {
                                // The list is copied with toList() for this pass. Lazy lists need
                                // a unique key on each item, so two objects with the same id would
                                // break this list.
                                items(vm.objectItems.toList(), key = { it.id }) { o ->
                                    Text(
                                        o.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { vm.selectObject(o) }
                                            .padding(vertical = 8.dp),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    HorizontalDivider(color = scheme.outlineVariant)
                                }
                            }
                        }
                    }
                    // Only hasPartner decides which text shows. A partner with a blank name falls
                    // back to "#id", the same way as the object label.
                    if (vm.hasPartner) {
                        val pn = vm.partnerName.ifBlank { "#${vm.partnerId}" }
                        Text("Партньор: $pn",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold)
                    } else {
                        Text(
                            "Няма партньор. Отворете Настройки → „Заявка за доставка“ " +
                                "и изберете доставчик.",
                            color = scheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // Typing and the clear button both go through onSearchQueryChanged; clearing sends an
            // empty string. The field stays disabled until vm.isConfigured() returns true.
            OutlinedTextField(
                value = vm.searchQuery,
                onValueChange = { vm.onSearchQueryChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Търсене на стока") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (vm.searchQuery.isNotEmpty()) {
                        IconButton(onClick = { vm.onSearchQueryChanged("") }) {
                            Icon(Icons.Filled.Clear, contentDescription = null)
                        }
                    }
                },
                singleLine = true,
                enabled = vm.isConfigured()
            )

            if (vm.searching) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Търсене…", style = MaterialTheme.typography.bodySmall)
                }
            }
            vm.searchError?.let {
                Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Any non-empty hit list hides the lines and their count completely. weight(1f, fill =
            // false) lets the card shrink to a few hits but never grow past the space that is
            // left.
            if (vm.searchHits.isNotEmpty()) {
                // Tapping a hit calls addGood.
                OutlinedCard(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                    LazyColumn(Modifier.fillMaxWidth()) {
                        items(vm.searchHits.toList(), key = { it.id }) { hit ->
                            Text(
                                hit.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.addGood(hit) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            HorizontalDivider(color = scheme.outlineVariant)
                        }
                    }
                }
            } else {
                Text("Редове (${vm.lines.size})",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold)
                // weight(1f) makes the line list take all remaining height, which keeps the
                // messages and the submit button at the bottom of the screen.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // With no lines, a single hint item fills the empty list.
                    if (vm.lines.isEmpty()) {
                        item {
                            Text("Потърсете стока и я изберете, за да я добавите.",
                                style = MaterialTheme.typography.bodySmall,
                                color = scheme.onSurfaceVariant)
                        }
                    }
                    // Lines are keyed by goodId, so each good must appear at most once among the
                    // lines.
                    items(vm.lines.toList(), key = { it.goodId }) { ln ->
                        DeliveryLineCard(ln) { vm.removeLine(ln) }
                    }
                }
            }

            vm.errorMessage?.let {
                Text(it, color = scheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            }
            vm.successMessage?.let {
                Text(it, color = scheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold)
            }

            // Submitting needs three things: no submit already running, a configured view model,
            // and at least one line.
            val canSubmit = !vm.submitting && vm.isConfigured() && vm.lines.isNotEmpty()
            Button(
                onClick = { vm.submit() },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth()
            ) {
                // While submitting, the spinner takes the label's place, and canSubmit keeps the
                // button disabled.
                if (vm.submitting) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Запис")
                }
            }
        }
    }
}

/* -------------------------- Reusable blocks -------------------------- */

@Composable
fun DeliveryLineCard(line: DeliveryLine, onRemove: () -> Unit) {
    // Shows one line: its name and prices on the left, an editable quantity and a remove button on
    // the right.
    OutlinedCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // weight(1f) gives the text column all the width not taken by the 92dp quantity field
            // and the icon. Long names are clipped to two lines.
            Column(Modifier.weight(1f)) {
                Text(line.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                Text("Доставна: ${money(line.priceIn)}  ·  Продажна: ${money(line.priceOut)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The field writes its value straight into line.qtyText rather than through a
            // callback. The filter keeps only digits, '.' and ','; for example "1,5kg" becomes
            // "1,5". The quantity stays text here and is not parsed in this file.
            OutlinedTextField(
                value = line.qtyText,
                onValueChange = { v ->
                    line.qtyText = v.filter { it.isDigit() || it == '.' || it == ',' }
                },
                modifier = Modifier.width(92.dp),
                label = { Text("Кол.") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // Removal is left to the caller, which passes vm.removeLine for this line.
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, contentDescription = null) }
        }
    }
}

/**
 * Locale.US forces '.' as the decimal separator whatever the device locale is. Two decimals are
 * always shown: 2.0 gives "2.00" and 3.456 gives "3.46".
 */
fun money(v: Double): String = String.format(Locale.US, "%.2f", v)
