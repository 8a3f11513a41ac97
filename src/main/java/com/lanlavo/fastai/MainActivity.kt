/*
 * Hosts the whole Compose UI in one activity and switches screens through a saved string route
 * instead of a navigation library. On creation it builds the app settings, three activity-scoped
 * view models and the saved route state. If a manager host is set, it first runs an update probe
 * and shows a spinner until the probe ends. A non-null required update then replaces every screen
 * with a prompt that back cannot dismiss. Otherwise the route picks one screen, and both the
 * screens' back callbacks and the system BackHandler write the same route variables, while
 * probeUpdate is what sets the pending and required-update states in this file.
 */
package com.lanlavo.fastai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.ui.ChatScreen
import com.lanlavo.fastai.ui.ChatViewModel
import com.lanlavo.fastai.ui.HomeScreen
import com.lanlavo.fastai.ui.SettingsScreen
import com.lanlavo.fastai.ui.delivery.DeliveryRequestScreen
import com.lanlavo.fastai.ui.delivery.DeliveryRequestViewModel
import com.lanlavo.fastai.ui.reports.DocumentLinesScreen
import com.lanlavo.fastai.ui.reports.PersonalReportScreen
import com.lanlavo.fastai.ui.reports.ReportKind
import com.lanlavo.fastai.ui.reports.ReportScreen
import com.lanlavo.fastai.ui.reports.ReportsHubScreen
import com.lanlavo.fastai.ui.reports.ReportsViewModel
import com.lanlavo.fastai.ui.settlement.BankSettlementScreen
import com.lanlavo.fastai.ui.theme.FastAiTheme
import com.lanlavo.fastai.update.AppUpdateGate
import com.lanlavo.fastai.update.AppUpdateRequired
import com.lanlavo.fastai.update.MobileAppUpdateInstaller
import com.lanlavo.fastai.util.AppThemeMode
import com.lanlavo.fastai.util.RequestStartupRuntimePermissions
import kotlinx.coroutines.launch

/**
 * Screen changes in this activity are made by reassigning the route state and recomposing, not by
 * starting other activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the first composition is already laid out edge to edge.
        enableEdgeToEdge()
        setContent {
            // Remembered so every read below goes to one AppSettings instance for this
            // composition; it is rebuilt when the activity is recreated.
            val settings = remember { AppSettings(this@MainActivity) }
            // Plain remember, not saveable: after recreation it is read again from
            // settings.themeMode(), and SettingsScreen changes it through onThemeModeChanged,
            // which recomposes FastAiTheme at once.
            var themeMode by remember { mutableStateOf(settings.themeMode()) }
            FastAiTheme(themeMode = themeMode) {
                RequestStartupRuntimePermissions()
                // viewModel() scopes these to the activity, so they outlive configuration changes;
                // reportsVm is shared by the hub, report, settlement and document-lines screens.
                val chatVm: ChatViewModel = viewModel()
                val reportsVm: ReportsViewModel = viewModel()
                val deliveryVm: DeliveryRequestViewModel = viewModel()
                // Route key; any value not matched in the screen switch draws the home branch, and
                // rememberSaveable keeps it across recreation.
                var screen by rememberSaveable { mutableStateOf("home") }
                // Target route for leaveSettings; every writer in this file sets it to "home".
                var settingsReturnScreen by rememberSaveable { mutableStateOf("home") }
                // Kept as the enum's name because a String is saveable; it is turned back into a
                // ReportKind further down.
                var reportKindName by rememberSaveable { mutableStateOf<String?>(null) }
                var personalReportId by rememberSaveable { mutableStateOf<String?>(null) }
                // Passed to the hub as personalRefreshKey and bumped when leaving chat or a
                // personal report and when opening reports from home, so each of these gives the
                // hub a new key value.
                var reportsRefreshToken by rememberSaveable { mutableStateOf(0) }
                // These three hold the document picked in ReportScreen.onOpenDoc and are read only
                // by DocumentLinesScreen; they keep 0, 0 and "" until a document is opened.
                var documentOperationType by rememberSaveable { mutableStateOf(0) }
                var documentNumber by rememberSaveable { mutableStateOf(0) }
                var documentInvoiceNo by rememberSaveable { mutableStateOf("") }
                val scope = rememberCoroutineScope()
                // Computed once per composition; it decides both whether the spinner shows on the
                // first frame and whether the startup probe runs, so with a blank host no probe
                // starts and the screens appear at once.
                val initialUpdateCheckPending = remember { settings.managerHost.isNotBlank() }
                // Starting at true, not false, keeps the home screen from flashing for one frame
                // before the LaunchedEffect gets to run the probe.
                val updateCheckPending = remember { mutableStateOf(initialUpdateCheckPending) }
                // Not saveable: after recreation it is null again, and the startup effect
                // re-probes when a host is set.
                val requiredUpdate = remember { mutableStateOf<AppUpdateRequired?>(null) }
                // Copies of settings flags held as Compose state so HomeScreen recomposes when
                // they change; they are refreshed on leaving settings and when a route guard finds
                // a flag off.
                val chatEnabled = remember { mutableStateOf(settings.isChatEnabled) }
                val deliveryRequestsAllowed = remember { mutableStateOf(settings.isDeliveryRequestAllowed) }

                // Keyed on Unit, so it runs once each time this content enters composition, that
                // is on each activity creation.
                LaunchedEffect(Unit) {
                    if (initialUpdateCheckPending) {
                        // Runs the startup probe; the spinner branch stays up until probeUpdate
                        // sets pending back to false.
                        probeUpdate(updateCheckPending, requiredUpdate)
                    }
                }

                // runCatching turns the exception valueOf throws for an unknown name into null; a
                // null kind sends the report route back to the hub.
                val reportKind = reportKindName?.let { name ->
                    runCatching { ReportKind.valueOf(name) }.getOrNull()
                }

                when {
                    // Branch order matters: a pending probe covers everything, even an open
                    // prompt, then a required update covers the screens, and only when neither
                    // holds is the route drawn.
                    updateCheckPending.value -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    "Проверка за актуализация…",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                    // updateBusy and updateError are remembered inside this branch, so they start
                    // fresh each time the prompt is shown again.
                    requiredUpdate.value != null -> {
                        val updateBusy = remember { mutableStateOf(false) }
                        val updateError = remember { mutableStateOf<String?>(null) }
                        // The update prompt cannot be dismissed with the back button.
                        BackHandler {}
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                                ),
                            ) {
                                Column(
                                    modifier = Modifier.padding(24.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                                ) {
                                    Text(
                                        "Налична е нова версия",
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    // The non-null assertion holds because this branch is entered
                                    // only while the value is non-null in this composition.
                                    Text(
                                        requiredUpdate.value!!.message,
                                        style = MaterialTheme.typography.bodyMedium,
                                        textAlign = TextAlign.Center,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                    updateError.value?.let { err ->
                                        Text(
                                            err,
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall,
                                            textAlign = TextAlign.Center,
                                        )
                                    }
                                    Button(
                                        onClick = {
                                            scope.launch {
                                                // Setting busy first disables all three buttons for
                                                // the whole download, and clearing the error removes
                                                // a message left by an earlier attempt.
                                                updateBusy.value = true
                                                updateError.value = null
                                                // Any exception from the download is caught here and
                                                // its message shown; a null message leaves no error
                                                // text.
                                                runCatching {
                                                    this@MainActivity.downloadAndInstallUpdate(updateBusy, updateError)
                                                }.onFailure { e ->
                                                    updateError.value = e.message
                                                }
                                                // Reached after success or caught failure alike, so
                                                // the buttons are enabled again either way.
                                                updateBusy.value = false
                                            }
                                        },
                                        enabled = !updateBusy.value,
                                    ) {
                                        Text(if (updateBusy.value) "Теглене…" else "Изтегли от Мениджъра")
                                    }
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                // probeUpdate sets pending first, so the spinner
                                                // replaces the prompt until the new result is in; a
                                                // null result lets the screens show.
                                                probeUpdate(updateCheckPending, requiredUpdate)
                                            }
                                        },
                                        enabled = !updateBusy.value,
                                    ) {
                                        Text("Провери отново")
                                    }
                                    // Clearing requiredUpdate is what lets the settings screen
                                    // show; when settings are left with a host set, leaveSettings
                                    // probes again and the prompt can return.
                                    OutlinedButton(
                                        onClick = {
                                            settingsReturnScreen = "home"
                                            requiredUpdate.value = null
                                            screen = "settings"
                                        },
                                        enabled = !updateBusy.value,
                                    ) {
                                        Text("Настройки")
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // System back and the settings screen's back arrow leave settings alike.
                        val leaveSettings = {
                            chatEnabled.value = settings.isChatEnabled
                            deliveryRequestsAllowed.value = settings.isDeliveryRequestAllowed
                            screen = settingsReturnScreen
                            // A manager host may have just been configured: check for a required update.
                            if (settings.managerHost.isNotBlank()) {
                                // The probe sets pending, so the spinner covers the restored
                                // screen until the probe finishes.
                                scope.launch {
                                    probeUpdate(updateCheckPending, requiredUpdate)
                                }
                            }
                        }
                        // Disabled on "home", so system back there falls to the default handling;
                        // on any route not listed below the handler calls finish().
                        BackHandler(enabled = screen != "home") {
                            when (screen) {
                                "delivery_request" -> screen = "home"
                                "report" -> {
                                    // Clearing the kind name along with the route means a later
                                    // "report" route without a new kind falls back to the hub.
                                    reportKindName = null
                                    screen = "reports_hub"
                                }
                                "reports_hub" -> screen = "home"
                                "chat" -> {
                                    // Bumped before going home so the next hub visit sees a
                                    // changed refresh key.
                                    reportsRefreshToken += 1
                                    screen = "home"
                                }
                                "settlement" -> screen = "home"
                                "personal_report" -> {
                                    reportsRefreshToken += 1
                                    screen = "reports_hub"
                                }
                                "settings" -> leaveSettings()
                                "report_doc" -> screen = "report"
                                else -> finish()
                            }
                        }
                        // Each route draws one screen, and the back callbacks given to the screens
                        // mirror the BackHandler cases above.
                        when (screen) {
                            "reports_hub" -> ReportsHubScreen(
                                vm = reportsVm,
                                onBack = { screen = "home" },
                                onOpenReport = { kind ->
                                    reportKindName = kind.name
                                    screen = "report"
                                },
                                onOpenPersonal = { reportId ->
                                    personalReportId = reportId
                                    screen = "personal_report"
                                },
                                personalRefreshKey = reportsRefreshToken,
                            )
                            "report" -> reportKind?.let { kind ->
                                ReportScreen(
                                    kind = kind,
                                    vm = reportsVm,
                                    onBack = {
                                        reportKindName = null
                                        screen = "reports_hub"
                                    },
                                    onOpenDoc = { operationType, number, invoice ->
                                        documentOperationType = operationType
                                        documentNumber = number
                                        documentInvoiceNo = invoice
                                        screen = "report_doc"
                                    },
                                )
                            } ?: run {
                                // Reached when no kind is stored or the stored name is unknown;
                                // the route is reset during composition and the next recomposition
                                // draws the hub.
                                screen = "reports_hub"
                            }
                            "chat" -> {
                                // Reads the setting itself, not the state copy; if chat has been
                                // turned off, the home copy is updated and the route reset so home
                                // shows instead.
                                if (!settings.isChatEnabled) {
                                    chatEnabled.value = false
                                    screen = "home"
                                } else {
                                    ChatScreen(chatVm, onBack = {
                                        reportsRefreshToken += 1
                                        screen = "home"
                                    })
                                }
                            }
                            "delivery_request" -> {
                                // Same guard as chat, using the delivery-request permission in
                                // settings.
                                if (!settings.isDeliveryRequestAllowed) {
                                    deliveryRequestsAllowed.value = false
                                    screen = "home"
                                } else {
                                    DeliveryRequestScreen(
                                        vm = deliveryVm,
                                        onBack = { screen = "home" },
                                    )
                                }
                            }
                            "settlement" -> BankSettlementScreen(
                                vm = reportsVm,
                                onBack = { screen = "home" },
                            )
                            "personal_report" -> personalReportId?.let { reportId ->
                                PersonalReportScreen(
                                    reportId = reportId,
                                    onBack = {
                                        reportsRefreshToken += 1
                                        screen = "reports_hub"
                                    },
                                    onSaved = {
                                        reportsRefreshToken += 1
                                        screen = "reports_hub"
                                    },
                                )
                            } ?: run {
                                // With no stored report id the personal report route falls back to
                                // the hub, as the report route does.
                                screen = "reports_hub"
                            }
                            "settings" -> SettingsScreen(
                                onBack = leaveSettings,
                                chatVm = chatVm,
                                themeMode = themeMode,
                                onThemeModeChanged = { themeMode = it },
                            )
                            "report_doc" -> DocumentLinesScreen(
                                operationType = documentOperationType,
                                documentNumber = documentNumber,
                                invoiceNumber = documentInvoiceNo,
                                vm = reportsVm,
                                onBack = { screen = "report" },
                            )
                            else -> {
                                // Keyed on the route, so the delivery flag follows the Manager's
                                // user security each time the home branch is entered with a new
                                // route value.
                                LaunchedEffect(screen) {
                                    refreshDeliveryRequest(settings, deliveryRequestsAllowed)
                                }
                                // Gets the state copies, not the settings, so changes to
                                // chatEnabled or deliveryRequestsAllowed recompose home.
                                HomeScreen(
                                    chatEnabled = chatEnabled.value,
                                    deliveryRequestsAllowed = deliveryRequestsAllowed.value,
                                    onOpenChat = { screen = "chat" },
                                    onOpenDeliveryRequest = { screen = "delivery_request" },
                                    onOpenSettlement = { screen = "settlement" },
                                    onOpenReports = {
                                        reportsRefreshToken += 1
                                        screen = "reports_hub"
                                    },
                                    onOpenFullSettings = {
                                        settingsReturnScreen = "home"
                                        screen = "settings"
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by the startup effect, the prompt's retry button and leaveSettings; it is what sets
     * these two states in this file, marking the check pending around the suspending calls so the
     * spinner branch shows while it runs.
     */
    internal suspend fun probeUpdate(
        pending: androidx.compose.runtime.MutableState<Boolean>,
        required: androidx.compose.runtime.MutableState<AppUpdateRequired?>,
    ) {
        pending.value = true
        // The installer's non-null result wins; AppUpdateGate.isUpdateRequired is asked only when
        // the installer returns null, and a null from both leaves no required update.
        required.value = MobileAppUpdateInstaller.probeAndStoreRequirement(this) ?: AppUpdateGate.isUpdateRequired(this)
        pending.value = false
    }
}
