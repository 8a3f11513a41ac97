/*
 * Shows a reports hub: a scrollable column of buttons, one per ReportKind, followed by the user's
 * saved personal reports read from PersonalReportsStore. Clicks are handed back through
 * onOpenReport with the kind or onOpenPersonal with the report id, and the screen navigates
 * nowhere itself. Warehouses are refreshed through the view model once on entry, while the saved
 * list is reread whenever the caller changes personalRefreshKey.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanlavo.fastai.data.PersonalReport
import com.lanlavo.fastai.data.PersonalReportsStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsHubScreen(
    vm: ReportsViewModel,
    onBack: () -> Unit,
    onOpenReport: (ReportKind) -> Unit,
    onOpenPersonal: (String) -> Unit,
    /** При изменении ключа список сохранённых отчётов перечитывается */
    personalRefreshKey: Int = 0,
) {
    val context = LocalContext.current
    // remember has no key, so one store is built with the context seen on first composition and
    // reused across recompositions.
    val personalStore = remember { PersonalReportsStore(context) }
    // Starts empty, so the "no personal reports" hint shows until the first load in the effect
    // below assigns the list.
    var personal by remember { mutableStateOf<List<PersonalReport>>(emptyList()) }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.refreshWarehouses()
    }

    // Runs on first composition and again whenever the key value changes, for example from 0 to 1
    // after the caller saves a report; the same key twice in a row triggers nothing.
    LaunchedEffect(personalRefreshKey) {
        personal = personalStore.list()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ReportsHubScreenSlots.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ReportsHubScreenSlots.backIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(content = ReportsHubScreenSlots.reportsHeading)
            // Enum names are unique, so they serve as stable list keys.
            items(ReportKind.entries, key = { it.name }) { kind ->
                FilledTonalButton(
                    onClick = { onOpenReport(kind) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        kind.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                    )
                }
            }
            item(content = ReportsHubScreenSlots.personalReportsHeading)
            // Exactly one of the hint or the saved-report buttons follows the heading.
            if (personal.isEmpty()) {
                item(content = ReportsHubScreenSlots.noPersonalReportsHint)
            } else {
                // Ids must be unique, since LazyColumn rejects duplicate keys.
                items(personal, key = { it.id }) { p ->
                    FilledTonalButton(
                        onClick = { onOpenPersonal(p.id) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // A null content description marks the icon as decorative; the title text
                        // carries the meaning.
                        Icon(Icons.Default.Bookmark, null)
                        Text(
                            p.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        )
                    }
                }
            }
        }
    }
}
