package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerToolRunner
import com.lanlavo.fastai.data.PersonalReportsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A saved personal report: its tool calls are run again against the Manager for the report's
 * period on every open and on "Обнови". Deleting it calls onSaved, since the saved list changed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalReportScreen(
    reportId: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { PersonalReportsStore(context) }
    val report = remember(reportId) { store.get(reportId) }
    var runKey by remember { mutableIntStateOf(0) }
    var running by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }

    LaunchedEffect(report, runKey) {
        val r = report ?: return@LaunchedEffect
        running = true
        result = withContext(Dispatchers.IO) { ManagerToolRunner(AppSettings(context)).run(r.tools, r.periodMode) }
        running = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(report?.title ?: "Лична справка", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = PersonalReportScreenSlots.backIcon)
                },
                actions = {
                    TextButton(
                        onClick = { runKey++ },
                        enabled = report != null && !running,
                        content = PersonalReportScreenSlots.refreshText,
                    )
                    IconButton(
                        onClick = {
                            store.delete(reportId)
                            onSaved()
                        },
                        content = PersonalReportScreenSlots.deleteIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (report == null) {
                Text("Справката не е намерена.", color = MaterialTheme.colorScheme.error)
                return@Column
            }
            if (report.sourceQuestion.isNotBlank()) {
                Text(report.sourceQuestion, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val period = when (report.periodMode) {
                "today" -> "Днес"
                "yesterday" -> "Вчера"
                "week" -> "Тази седмица"
                else -> "Записаният период"
            }
            Text("Период: $period", style = MaterialTheme.typography.bodySmall)
            if (running) CircularProgressIndicator()
            SelectionContainer {
                Text(result, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
