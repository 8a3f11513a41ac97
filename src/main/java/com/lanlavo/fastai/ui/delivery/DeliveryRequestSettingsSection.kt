/*
 * Lets the user search for a delivery partner by company name and saves the chosen one. Typing
 * into the text field changes `partnerQuery`, which restarts the `LaunchedEffect`. After a short
 * pause, the effect fetches matches on the IO dispatcher and fills `partnerItems`, `partnerError`
 * and `partnerLoading`, and the UI below renders from those states. Tapping a result saves it
 * through `DeliveryRequestPreferences`, updates the shown partner and clears the query, which in
 * turn resets the search state.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.optIntAny
import com.lanlavo.fastai.util.DeliveryRequestPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Settings block for selecting the delivery-request partner.
 */
@Composable
fun DeliveryRequestSettingsSection(
    settings: AppSettings,
    persistConnection: () -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme

    val prefs = remember { DeliveryRequestPreferences.prefs(context) }

    // Read from the preferences once per composition lifetime because of `remember`, so a partner
    // saved elsewhere is not picked up while this section stays composed.
    val partnerId = remember { mutableStateOf(DeliveryRequestPreferences.partnerId(prefs)) }
    val partnerName = remember { mutableStateOf(DeliveryRequestPreferences.partnerName(prefs)) }
    val partnerQuery = remember { mutableStateOf("") }
    val partnerLoading = remember { mutableStateOf(false) }
    val partnerItems = remember { mutableStateOf<List<PickItem>>(emptyList()) }
    val partnerError = remember { mutableStateOf<String?>(null) }

    // Keyed on the query text, so each edit cancels the running coroutine, including one still
    // waiting in `delay`, and starts a new one.
    LaunchedEffect(partnerQuery.value) {
        val q = partnerQuery.value.trim()
        // Queries shorter than two characters after trimming never reach the network. For example,
        // "a" or " b " only clear the list, error and spinner.
        if (q.length < 2) {
            partnerItems.value = emptyList()
            partnerError.value = null
            partnerLoading.value = false
            return@LaunchedEffect
        }
        // Acts as a debounce: typing "abc" quickly cancels the runs for "ab" and "abc" mid-delay,
        // except the last one, which searches after 400 ms without further input.
        delay(400)
        // Invoked on every search that survives the debounce, before the client is built from
        // `settings`.
        persistConnection()
        partnerLoading.value = true
        partnerError.value = null
        try {
            val list = withContext(Dispatchers.IO) {
                val client = ManagerApiClient(settings)
                val arr = client.partners(q, 30).optJSONArray("items")
                // Collects up to 30 valid partners and stops early if the response has no "items"
                // array. The trailing `take(30)` caps the list again regardless of how many
                // entries the server returned.
                buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val id = o.optIntAny("id", "partner_id", "partnerId", "ID")
                            // Entries whose id resolves to zero or less are dropped, so every
                            // `PickItem` has a positive id.
                            if (id <= 0) continue
                            // The first non-blank of these keys in list order wins. With all of
                            // them blank and id 7, the name becomes the fallback built from "#7".
                            val name = listOf("company", "Company", "name", "company2", "Company2")
                                .map { key -> o.optString(key).trim() }
                                .firstOrNull { it.isNotBlank() }
                                ?: "Партньор #$id"
                            add(PickItem(id = id, name = name))
                        }
                    }
                }.take(30)
            }
            partnerItems.value = list
            // An empty result is reported through the error text rather than as a silent blank
            // area.
            if (list.isEmpty()) partnerError.value = "Няма намерени партньори."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            partnerItems.value = emptyList()
            partnerError.value = e.message ?: "Грешка при търсене."
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on.
            partnerLoading.value = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Заявка за доставка",
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Партньор (доставчик) за запис на заявка. Обектът се избира в екрана „Заявка за доставка“.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shows the saved name, or "#id" when the name is blank. A dash appears only while no
        // positive partner id is stored.
        Text(
            "Партньор: ${if (partnerId.value > 0) partnerName.value.ifBlank { "#${partnerId.value}" } else "—"}",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = partnerQuery.value,
            onValueChange = { partnerQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Търсене по фирма") },
            singleLine = true,
        )
        if (partnerLoading.value) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Търсене…", style = MaterialTheme.typography.bodySmall)
            }
        }
        partnerError.value?.let { err ->
            Text(err, color = colors.error, style = MaterialTheme.typography.bodySmall)
        }
        if (partnerItems.value.isNotEmpty()) {
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    partnerItems.value.forEachIndexed { index, item ->
                        Text(
                            item.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Persists first, then mirrors the choice into local state so
                                    // the header line updates immediately.
                                    DeliveryRequestPreferences.setPartner(context, item.id, item.name)
                                    partnerId.value = item.id
                                    partnerName.value = item.name
                                    partnerItems.value = emptyList()
                                    // Emptying the query re-keys the effect, and its short-query
                                    // branch clears the error and loading flags.
                                    partnerQuery.value = ""
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Draws dividers only between rows, for example two dividers for three
                        // partners.
                        if (index < partnerItems.value.lastIndex) {
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}
