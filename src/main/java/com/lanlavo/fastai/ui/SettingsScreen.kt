/*
 * Renders a settings form for the manager connection, AI token, OpenAI key and model, theme,
 * delivery options and a spend limit, all backed by AppSettings. Each field is copied from
 * AppSettings into Compose state once, edited locally, and written back by persistCore, which
 * Save, Test connection and the delivery section all call. A QR path (camera permission launcher,
 * then the ScanContract launcher) writes host and port straight to settings without waiting for
 * Save. The reloadKeys counter is the shared signal: bumping it makes the device card re-read the
 * cached device, license, user and objects values from settings.
 */
package com.lanlavo.fastai.ui

import android.Manifest
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.ui.delivery.DeliveryRequestSettingsSection
import com.lanlavo.fastai.util.AppThemeMode
import com.lanlavo.fastai.util.AppThemeModeSelector
import com.lanlavo.fastai.util.ManagerQrParser
import com.lanlavo.fastai.util.portraitQrScanOptions
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Entries offered in the model dropdown. The model field stays editable, so any typed name is
 * stored as well and this list does not limit the choice.
 */
private val SuggestedOpenAiModels = listOf("gpt-4o-mini", "gpt-4.1-nano", "gpt-4.1-mini", "gpt-4o", "gpt-4.1")

/**
 * Walks the ContextWrapper chain through baseContext until it finds a ComponentActivity. It
 * returns null if the chain reaches a context that is not a wrapper first. The scan button uses it
 * only to decide whether the scanner can be opened.
 */
private fun android.content.Context.findActivity(): ComponentActivity? {
    var ctx: android.content.Context = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Hosts the whole settings form. onBack runs after a successful Save, chatVm runs the connection
 * test and refreshes spend figures, and the theme mode is hoisted: the caller passes it in and
 * receives changes through onThemeModeChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    chatVm: ChatViewModel,
    themeMode: AppThemeMode,
    onThemeModeChanged: (AppThemeMode) -> Unit,
) {
    val context = LocalContext.current
    // Created once per composition from the application context.
    val settings = remember { AppSettings(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    // Attached to the spend limit field so that focusing it scrolls the field into view above the
    // keyboard.
    val spendLimitBringIntoView = remember { BringIntoViewRequester() }

    // Each editable value is read from settings only on the first composition. Later writes to
    // settings are not picked up, which is why the QR handler updates both this state and
    // settings.
    val managerHost = remember { mutableStateOf(settings.managerHost) }
    val managerPort = remember { mutableStateOf(settings.managerPort) }
    val managerToken = remember { mutableStateOf(settings.managerAiToken) }
    val openAiKey = remember { mutableStateOf(settings.openAiApiKey) }
    val openAiModel = remember { mutableStateOf(settings.openAiModel) }
    val expanded = remember { mutableStateOf(false) }
    // A stored limit of zero or less is shown as "0", meaning no limit. For example, a stored 0.0
    // shows "0" and a stored 5.0 shows "5.0".
    val spendLimit = remember {
        mutableStateOf(
            if (settings.spendLimitUsd > 0) settings.spendLimitUsd.toString() else "0",
        )
    }
    val spent = remember { mutableStateOf(settings.spentUsd) }
    // Used only as a remember key. Incrementing it forces the four cached values below to be read
    // again.
    val reloadKeys = remember { mutableIntStateOf(0) }
    // Read once and not keyed on reloadKeys, so it does not change while the screen is shown.
    val androidId = remember { settings.instanceId }
    val saving = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val testMessage = remember { mutableStateOf<String?>(null) }
    val testOk = remember { mutableStateOf(false) }
    val qrInfo = remember { mutableStateOf<String?>(null) }
    val qrError = remember { mutableStateOf<String?>(null) }
    val qrScanBusy = remember { mutableStateOf(false) }
    // Keyed on reloadKeys, so these are re-read after a QR backend change, a save with a new
    // backend, or a finished connection test, and are otherwise kept across recompositions.
    val cachedDevice = remember(reloadKeys.intValue) { settings.cachedDeviceId }
    val cachedLicense = remember(reloadKeys.intValue) { settings.cachedValidUntil }
    val cachedUserName = remember(reloadKeys.intValue) { settings.cachedUserName }
    val cachedObjects = remember(reloadKeys.intValue) { settings.cachedObjectsLabel }

    // Null when LocalDate.parse rejects the cached text; runCatching turns the exception into
    // null.
    val expiresDate =
        runCatching { LocalDate.parse(cachedLicense) }.getOrNull()
    // Recomputed on every recomposition, so days are counted from today. Example: an expiry 45
    // days ahead gives primary, 10 days gives tertiary, and 5 days or an expired date gives error.
    // An unparseable date gives outline.
    val licColor = when {
        expiresDate == null -> colors.outline
        else -> {
            val days = ChronoUnit.DAYS.between(LocalDate.now(), expiresDate)
            when {
                days < 0 -> colors.error
                days <= 7 -> colors.error
                days <= 30 -> colors.tertiary
                else -> colors.primary
            }
        }
    }
    // Remembered per cachedLicense value. An unparseable date falls back to 999 days and gets
    // SemiBold. Thirty days or fewer, including expired dates, gives Bold.
    val licWeight = remember(cachedLicense) {
        val date = runCatching { LocalDate.parse(cachedLicense) }.getOrNull()
        val days = date?.let { ChronoUnit.DAYS.between(LocalDate.now(), it) } ?: 999L
        if (days <= 30) FontWeight.Bold else FontWeight.SemiBold
    }
    // Shows a dash when the cached objects label is blank.
    val objLabel = cachedObjects.ifBlank { "—" }

    // Handles the scanner result. A cancelled scan yields null or blank contents, and the handler
    // returns without touching any state.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result?.contents?.trim().orEmpty()
        if (raw.isEmpty()) return@rememberLauncherForActivityResult
        // If the parser finds no manager settings, only the error text is set and the host and
        // port stay as they were.
        val parsed = ManagerQrParser.parse(raw)
        if (parsed == null) {
            qrError.value = "QR кодът не съдържа настройки за Мениджър."
            return@rememberLauncherForActivityResult
        }
        qrError.value = null
        qrScanBusy.value = true
        // Compares the stored values with the QR values. The host comparison ignores case and an
        // empty port counts as 18701 on both sides, so a stored empty port against a QR port of
        // "18701" is not a change.
        val oldHost = settings.managerHost.trim()
        val oldPort = settings.managerPort.trim().ifEmpty { "18701" }
        val qrPort = parsed.managerPort.trim().ifEmpty { "18701" }
        val changed = !oldHost.equals(parsed.managerIp.trim(), ignoreCase = true) || oldPort != qrPort
        // Host and port go into both the form state and settings at once, so they persist even if
        // the user never presses Save.
        managerHost.value = parsed.managerIp
        managerPort.value = parsed.managerPort
        settings.managerHost = parsed.managerIp
        settings.managerPort = parsed.managerPort
        // A different backend makes the old AI token and cached manager data meaningless. The
        // token is cleared in the form and in settings, both caches are dropped, and reloadKeys is
        // bumped so the card re-reads its values.
        if (changed) {
            managerToken.value = ""
            settings.managerAiToken = ""
            settings.clearChannelStatusCache()
            ManagerApiClient.clearPartnerNamesCache()
            reloadKeys.intValue++
            qrInfo.value =
                "IP и порт са приложени от QR. Чатът е изключен, докато няма AI ключ + OpenAI."
        } else {
            qrInfo.value = "IP и порт са приложени от QR."
        }
        // Clears the busy flag set above. The scan button and Save are disabled while this flag is
        // set.
        qrScanBusy.value = false
    }

    // Requests camera permission. If it is granted, it starts the same scan the button starts
    // directly when permission is already held. If it is refused, it only shows an error.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            scanLauncher.launch(portraitQrScanOptions("Сканирайте QR от Мениджъра"))
        } else {
            qrError.value = "Нужно е разрешение за камерата, за да сканирате QR."
        }
    }

    // Saves the form to settings; a changed host/port drops the cached manager data.
    fun persistCore() {
        // The old values must be read before the writes below. Read afterwards, they would always
        // equal the new ones and no backend change would be detected.
        val oldHost = settings.managerHost.trim()
        val oldPort = settings.managerPort.trim().ifEmpty { "18701" }
        val newHost = managerHost.value.trim()
        val newPort = managerPort.value.trim().ifEmpty { "18701" }
        val backendChanged =
            !(oldHost.equals(newHost, ignoreCase = true) && oldPort == newPort)

        // Values are stored as typed, untrimmed. Trimming is applied only for the comparison
        // above.
        settings.managerHost = managerHost.value
        settings.managerPort = managerPort.value
        settings.managerAiToken = managerToken.value
        settings.openAiApiKey = openAiKey.value
        settings.openAiModel = openAiModel.value
        if (backendChanged) {
            settings.clearChannelStatusCache()
            ManagerApiClient.clearPartnerNamesCache()
        }

        // A comma is accepted as the decimal separator, so "1,5" gives 1.5. Text that does not
        // parse, such as "1.2.3", becomes 0.0, which means no limit.
        val spend = spendLimit.value.replace(',', '.').toDoubleOrNull() ?: 0.0
        val prevLimit = settings.spendLimitUsd
        settings.spendLimitUsd = spend.coerceAtLeast(0.0)
        // Only when the limit is raised are the warning flags re-armed. A null ratio or a ratio
        // under each threshold clears that flag. For example, a ratio of 0.92 clears warned95 but
        // keeps warned90.
        if (spend > prevLimit) {
            val r = settings.spendRatio()
            if (r == null || r < 0.90) settings.warned90 = false
            if (r == null || r < 0.95) settings.warned95 = false
        }
        // Re-reads the stored spend and tells the view model so the chat side shows the new limit
        // state.
        spent.value = settings.spentUsd
        chatVm.refreshSpendUi()

        // Bumped last so the card re-reads cached values after the caches above are cleared.
        if (backendChanged) reloadKeys.intValue++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Версия и кеширан статус на устройството
            OutlinedCard(Modifier.fillMaxWidth()) {
                // Read-only card showing the cached device, license, objects and user values. It
                // changes only when reloadKeys is bumped.
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "FastBoss версия: 1.30 (code 55)",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                    // An empty device ID shows a hint that it appears after a test or activation
                    // in the manager.
                    Text(
                        text = if (cachedDevice.isNotEmpty()) {
                            "DeviceID: $cachedDevice"
                        } else {
                            "DeviceID: — (след тест / активация в Мениджъра)"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Android ID: $androidId",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                    // A blank license date shows a dash in outline colour. Otherwise the date uses
                    // the colour and weight derived from its days remaining.
                    if (cachedLicense.isNotBlank()) {
                        Text(
                            "Валиден лиценз до: $cachedLicense",
                            style = MaterialTheme.typography.bodySmall,
                            color = licColor,
                            fontWeight = licWeight,
                        )
                    } else {
                        Text(
                            "Валиден лиценз до: —",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.outline,
                        )
                    }
                    Text(
                        "Обекти: $objLabel",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Потребител: ${cachedUserName.ifBlank { "—" }}",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Text("Мениджър", fontWeight = FontWeight.SemiBold)
            Text(
                "IP и порт към Мениджъра. AI ключът не е задължителен — без него приложението работи, без „Чат с AI“.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = managerHost.value,
                onValueChange = { managerHost.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Manager IP / host") },
                singleLine = true,
            )
            // Keeps digits only and at most five characters. For example, pasting "18a70199"
            // leaves "18701".
            OutlinedTextField(
                value = managerPort.value,
                onValueChange = { managerPort.value = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Порт") },
                placeholder = { Text("18701") },
                singleLine = true,
            )
            // Scanning is blocked while a QR result is being applied or a save is in progress.
            val scanOk = !qrScanBusy.value && !saving.value
            // Clears any earlier QR error and first checks that an activity can host the scanner.
            // It then launches the scanner directly if camera permission is held, or asks for
            // permission first.
            OutlinedButton(
                onClick = {
                    qrError.value = null
                    if (context.findActivity() == null) {
                        qrError.value = "Не може да се отвори сканерът от този екран."
                    } else {
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            scanLauncher.launch(portraitQrScanOptions("Сканирайте QR от Мениджъра"))
                        } else {
                            cameraPermLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = scanOk,
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                Text(
                    text = if (qrScanBusy.value) "  Прилагане…" else "  Сканирай QR от Мениджъра",
                )
            }
            qrError.value?.let { Text(it, color = colors.error, style = MaterialTheme.typography.bodySmall) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The form is saved first so testConnectionForSettings uses the current fields.
                // Afterwards reloadKeys is bumped so the cached status fields are re-read from
                // settings.
                OutlinedButton(
                    onClick = {
                        persistCore()
                        testing.value = true
                        testMessage.value = null
                        scope.launch {
                            // The view model returns an ok flag and a message. Both are stored for
                            // the result text below, then the cached card values are reloaded.
                            val (ok, message) = chatVm.testConnectionForSettings()
                            testOk.value = ok
                            testMessage.value = message
                            reloadKeys.intValue++
                            testing.value = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !testing.value && !saving.value && managerHost.value.isNotBlank(),
                ) {
                    // Shows a spinner in place of the label while the test coroutine runs.
                    if (testing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Тест връзка")
                    }
                }
                // Saves, then leaves through onBack. The button needs a host that is non-blank
                // after trimming and is disabled while a QR result is being applied.
                Button(
                    onClick = {
                        saving.value = true
                        persistCore()
                        saving.value = false
                        onBack()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !saving.value && !qrScanBusy.value && managerHost.value.trim().isNotEmpty(),
                ) {
                    Text(if (saving.value) "…" else "Запази")
                }
            }
            // The test result is shown in primary colour on success and error colour on failure,
            // and stays until the next test.
            testMessage.value?.let {
                Text(
                    it,
                    color = if (testOk.value) colors.primary else colors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            qrInfo.value?.let { Text(it, color = colors.primary, style = MaterialTheme.typography.bodySmall) }
            // Preview built from the unsaved form state, with "…" for a blank host and 18701 for a
            // blank port.
            Text(
                "Manager: http://${managerHost.value.ifBlank { "…" }}:${managerPort.value.ifBlank { "18701" }}",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The theme choice is stored in settings immediately and passed up through the
            // callback, independent of Save.
            AppThemeModeSelector(themeMode, { mode ->
                settings.themeModePref = mode.prefValue
                onThemeModeChanged(mode)
            })

            Spacer(Modifier.height(4.dp))

            Text("AI агент (по желание)", fontWeight = FontWeight.SemiBold)
            Text(
                "Само за „Чат с AI“. Плочката се появява при валиден ключ тук + OpenAI + готов канал в Мениджъра.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Cleared automatically when a scanned QR points to a different backend.
            OutlinedTextField(
                value = managerToken.value,
                onValueChange = { managerToken.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("AI токен (mgr_ai_…)") },
                singleLine = true,
            )

            Spacer(Modifier.height(4.dp))

            // Receives the shared settings and persistCore, so an action in that section can save
            // the whole form, including any unsaved fields above.
            DeliveryRequestSettingsSection(settings, { persistCore() })

            Spacer(Modifier.height(4.dp))

            Text("OpenAI (platform.openai.com)", fontWeight = FontWeight.SemiBold)
            Text(
                "Заедно с ключа за AI агент отключва „Чат с AI“. Без тях чатът не се показва.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = openAiKey.value,
                onValueChange = { openAiKey.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("OpenAI API key (sk-…)") },
                singleLine = true,
            )
            // The box toggles the expanded flag itself. The menu closes on dismissal or when an
            // item is picked.
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = it },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Anchored as PrimaryEditable, so the field accepts free typing as well as menu
                // selection.
                OutlinedTextField(
                    value = openAiModel.value,
                    onValueChange = { openAiModel.value = it },
                    modifier =
                        Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, enabled = true)
                            .fillMaxWidth(),
                    label = { Text("OpenAI модел") },
                    singleLine = true,
                    placeholder = { Text("напр. gpt-4o-mini") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
                    supportingText = { Text("Изберете от списъка или въведете ръчно.") },
                )
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    // Picking an entry replaces the typed model and closes the menu.
                    SuggestedOpenAiModels.forEach { m ->
                        DropdownMenuItem(
                            text = { Text(m) },
                            onClick = {
                                openAiModel.value = m
                                expanded.value = false
                            },
                        )
                    }
                }
            }

            Text("Лимит на разход (приблизително, USD)", fontWeight = FontWeight.SemiBold)
            Text(
                "0 = без лимит. Оценка по token usage (може да се различава от фактурата).",
                style = MaterialTheme.typography.bodySmall,
            )
            // Keeps digits, dots and commas, so a negative value cannot be typed. Malformed
            // numbers are left to persistCore, which treats them as 0.0.
            OutlinedTextField(
                value = spendLimit.value,
                onValueChange = { spendLimit.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(spendLimitBringIntoView)
                        .onFocusEvent { focusState ->
                            if (focusState.isFocused) scope.launch { spendLimitBringIntoView.bringIntoView() }
                        },
                label = { Text("Лимит (USD)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // Shown to four decimals. It reflects the spent state, which changes only on save or
            // reset, not while the screen is open.
            Text("Изразходвано: ~${"%.4f".format(spent.value)} USD")
            // Clears the stored spend, the shown amount and the view model's spend display. The
            // limit field is left unchanged.
            OutlinedButton(
                onClick = {
                    settings.resetSpend()
                    spent.value = 0.0
                    chatVm.refreshSpendUi()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Възстанови")
            }
            // Extra space at the bottom so the last button can scroll clear of the screen edge.
            Spacer(Modifier.height(48.dp))
        }
    }
}
