/*
 * Draws the chat with the AI agent and wires its controls to ChatViewModel: the input row collects
 * text that is typed, spoken through SpeechIo or scanned as a code, sends it, and shows a spinner
 * while vm.busy is set. The screen keeps its own UI state in remembered holders, namely the
 * selected ids, the selection and dialog flags, and the save title and message id, and hands the
 * holders to chatMessageItems. That function draws each MessageBubble and uses the helpers at the
 * end of the file to enter selection, toggle ids and copy text. Which dialogs show depends on that
 * state: a pending write from the model, the selection options, the title prompt for saving and
 * the clear-chat prompt. Results and errors appear as snackbars launched in the screen's coroutine
 * scope.
 */
package com.lanlavo.fastai.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.fastai.util.ChatResultExport
import com.lanlavo.fastai.util.SpeechIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.lanlavo.fastai.ui.ChatScreenSlots as S

/**
 * Чат с AI агента: история, поле за въпрос (текст, глас или сканиран код), потвърждение на запис,
 * избор на съобщения за споделяне, CSV, копиране и запис в Лични справки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Ids of the selected messages, held in a snapshot set so the title count, the options button
    // and the checkboxes recompose when it changes.
    val selectedIds = remember { mutableStateSetOf<String>() }
    val speaking = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(false) }
    // Created once while the screen stays in composition; its callback copies whether speech is
    // playing into speaking, which the bubbles use for their read-aloud icon.
    val speech = remember { SpeechIo(context) { speaking.value = it } }
    // Keyed on speech, so the result built by SpeechReleaseResult is disposed when the screen
    // leaves composition.
    DisposableEffect(speech) { SpeechReleaseResult(speech) }
    val selectionMode = remember { mutableStateOf(false) }
    val showSelectionOptions = remember { mutableStateOf(false) }
    // True when the title dialog was opened from the selection options, so confirming saves the
    // selection instead of one message.
    val saveFromSelection = remember { mutableStateOf(false) }
    val saveTitle = remember { mutableStateOf("") }
    // A non-empty id opens the title dialog below, and clearing it closes the dialog.
    val saveMessageId = remember { mutableStateOf("") }
    var showClearDialog by remember { mutableStateOf(false) }

    fun appendToInput(text: String) {
        // Joins with one space and trims both ends, e.g. input "milk " plus " 5 " gives "milk 5",
        // and an empty input gives just "5".
        vm.input = (vm.input.trimEnd() + " " + text.trim()).trim()
    }

    // Resets all three pieces of selection state together so the top bar, the options dialog and
    // the checkboxes all leave selection at once.
    fun leaveSelection() {
        selectionMode.value = false
        showSelectionOptions.value = false
        selectedIds.clear()
    }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // listening is set before starting and cleared when SpeechIo reports the end; each recognised
    // text is added after the current input, not put in its place.
    fun startVoiceInput() {
        listening.value = true
        speech.startListening(onText = { appendToInput(it) }, onEnd = { listening.value = false })
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        // A cancelled scan gives no contents and leaves the input as it is.
        result?.contents?.takeIf { it.isNotBlank() }?.let { appendToInput(it) }
    }
    // Remembered so every launch uses the same options: the scanner may rotate and makes no beep.
    val scanOptions = remember {
        ScanOptions().setPrompt("Сканирайте QR / баркод").setOrientationLocked(false).setBeepEnabled(false)
    }
    // Launched only when the camera permission is missing; a grant opens the scanner at once, and
    // a refusal shows a snackbar.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) scanLauncher.launch(scanOptions) else scope.launch { showCameraPermissionSnackbar(snackbarHostState) }
    }
    // Same pattern for the microphone: a grant starts voice input right away, and a refusal shows
    // a snackbar.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startVoiceInput() else scope.launch { showMicPermissionSnackbar(snackbarHostState) }
    }

    // Follows the newest message.
    LaunchedEffect(vm.messages.size) {
        // Keyed on the count, so it runs when messages are added or removed but not when an
        // existing message changes; size - 1 is the last item.
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size - 1)
    }
    // The text is taken into a local before dismissSnackbar90 is called, and that local is the one
    // shown.
    LaunchedEffect(vm.snackbar90) {
        vm.snackbar90?.let { text ->
            vm.dismissSnackbar90()
            showResultSnackbar(snackbarHostState, text)
        }
    }

    // The top bar has two forms: in selection mode it shows the count, a close icon and the
    // options action; otherwise back, choose, copy whole chat and clear.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selectionMode.value) "Избрани: ${selectedIds.size}" else "Чат с AI") },
                navigationIcon = {
                    if (selectionMode.value) {
                        IconButton(onClick = { leaveSelection() }, content = S.closeIcon)
                    } else {
                        IconButton(onClick = onBack, content = S.backIcon)
                    }
                },
                actions = {
                    if (selectionMode.value) {
                        // The options stay disabled until at least one message is selected.
                        TextButton(
                            onClick = { showSelectionOptions.value = true },
                            enabled = selectedIds.isNotEmpty(),
                            content = S.optionsText,
                        )
                    } else {
                        TextButton(onClick = { selectionMode.value = true }, content = S.chooseText)
                        // Copies the view model's plain-text form of the whole chat history.
                        IconButton(
                            onClick = { copyText(scope, context, snackbarHostState, vm.chatHistoryPlainText()) },
                            content = S.copyChatIcon,
                        )
                        IconButton(onClick = { showClearDialog = true }, content = S.clearChatIcon)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = S.dismissibleSnackbar) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
        ) {
            // A red banner row that the user can close through vm.dismissBanner95.
            if (vm.banner95Visible) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        vm.banner95Text,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    IconButton(onClick = vm::dismissBanner95, content = S.closeRedIcon)
                }
            }
            Text(
                vm.statusLine,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The holders themselves are passed, not their values, so the bubbles can change
                // the selection and open the save dialog from inside the list.
                chatMessageItems(
                    vm.messages, vm, selectedIds, scope, context, speech, speaking, selectionMode,
                    showSelectionOptions, snackbarHostState, saveFromSelection, saveTitle, saveMessageId,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The permission is checked on each tap: with it the scanner opens at once,
                // without it the request is made and its callback opens the scanner.
                IconButton(
                    onClick = {
                        if (granted(Manifest.permission.CAMERA)) {
                            scanLauncher.launch(scanOptions)
                        } else {
                            cameraPermLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                    enabled = !vm.busy,
                    content = S.scanIcon,
                )
                // A tap while listening stops recognition and also clears the flag here; otherwise
                // it starts listening or asks for the microphone permission. Like the scan button,
                // it is disabled while busy.
                IconButton(
                    onClick = {
                        when {
                            listening.value -> {
                                speech.stopListening()
                                listening.value = false
                            }
                            granted(Manifest.permission.RECORD_AUDIO) -> startVoiceInput()
                            else -> micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = !vm.busy,
                ) {
                    // The icon follows listening: a cancel icon while listening, the microphone
                    // otherwise.
                    if (listening.value) {
                        S.cancelIcon()
                    } else {
                        Icon(Icons.Default.Mic, contentDescription = "Гласово въвеждане")
                    }
                }
                OutlinedTextField(
                    value = vm.input,
                    onValueChange = { vm.input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Въпрос към FastBoss…") },
                    maxLines = 4,
                )
                // While busy, the send button is replaced by a spinner, so no second question can
                // be sent; send is also disabled for blank input.
                if (vm.busy) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(
                        onClick = vm::sendUserMessage,
                        enabled = vm.input.isNotBlank(),
                        content = S.sendIcon,
                    )
                }
            }
        }
    }

    // A write that the AI asked for waits here; tapping outside only hides the dialog, and the
    // buttons under the message stay.
    vm.pendingWrite?.let { pw ->
        var dialogOpen by remember(pw) { mutableStateOf(true) }
        // dialogOpen is remembered per pending write, so a new write opens the dialog again even
        // after the previous one was dismissed.
        if (dialogOpen) {
            // The confirm and cancel actions are remembered per view model, so the same action
            // objects are reused across recompositions.
            AlertDialog(
                onDismissRequest = { dialogOpen = false },
                text = { Text(pw.summary) },
                confirmButton = {
                    Button(onClick = remember(vm) { ConfirmPendingWriteAction(vm) }, content = S.confirmSaveText)
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = remember(vm) { CancelPendingWriteAction(vm) },
                        content = S.cancelOutlinedText,
                    )
                },
            )
        }
    }

    // The selected messages are worked out again from the current messages and ids on each
    // recomposition while the dialog is open.
    if (showSelectionOptions.value) {
        val selected = ChatResultExport.selectedMessages(vm.messages, selectedIds)
        // Each option closes the dialog first, so it stays closed even when the action below
        // fails.
        val closeOptions = { showSelectionOptions.value = false }
        AlertDialog(
            onDismissRequest = closeOptions,
            confirmButton = { TextButton(onClick = closeOptions, content = S.closeText) },
            text = {
                Column {
                    // A failed share shows an error snackbar with the exception's message, or its
                    // text when there is no message.
                    TextButton(
                        onClick = {
                            closeOptions()
                            runCatching { ChatResultExport.sharePlainText(context, ChatResultExport.plainText(selected)) }
                                .onFailure { e -> scope.launch { showErrorSnackbar(snackbarHostState, e.message ?: e.toString()) } }
                        },
                        content = S.shareText,
                    )
                    TextButton(
                        onClick = {
                            closeOptions()
                            runCatching {
                                // The CSV gets the default base name from ChatResultExport; on
                                // success the returned path is shown, and on failure the error
                                // text is.
                                ChatResultExport.saveCsvToDocuments(
                                    context,
                                    ChatResultExport.defaultFileBaseName(),
                                    ChatResultExport.toCsv(selected),
                                )
                            }.onSuccess { path -> scope.launch { showResultSnackbar(snackbarHostState, "CSV: $path") } }
                                .onFailure { e -> scope.launch { showErrorSnackbar(snackbarHostState, e.message ?: e.toString()) } }
                        },
                        content = S.exportCsvText,
                    )
                    TextButton(
                        onClick = {
                            closeOptions()
                            // One answer gets the title dialog; several are saved at once, each
                            // titled by its question.
                            val first = vm.firstSaveableSelected(selectedIds)
                            if (first != null && vm.countSaveableSelected(selectedIds) == 1) {
                                saveFromSelection.value = true
                                // The title starts as the first 80 characters of the question
                                // behind the answer, or a fixed title when that question is blank.
                                saveTitle.value = first.sourceQuestion.take(80).ifBlank { "Лична справка" }
                                saveMessageId.value = first.id
                            } else {
                                val result = vm.saveSelectedAsPersonalReports(selectedIds.toSet())
                                // Selection ends only when the result text starts with "Записан";
                                // any other result is shown while the selection stays.
                                if (result.startsWith("Записан")) leaveSelection()
                                scope.launch { showResultSnackbar(snackbarHostState, result) }
                            }
                        },
                        content = S.saveToReportsText,
                    )
                    TextButton(
                        onClick = {
                            closeOptions()
                            copyText(scope, context, snackbarHostState, ChatResultExport.plainText(selected))
                        },
                        content = S.copyText,
                    )
                }
            },
        )
    }

    // Shown whenever saveMessageId holds an id, whether it was set by the options dialog above or
    // through chatMessageItems, which gets the same holder.
    if (saveMessageId.value.isNotEmpty()) {
        val closeSave = { saveMessageId.value = "" }
        AlertDialog(
            onDismissRequest = closeSave,
            title = S.saveToReportsTitle,
            text = {
                OutlinedTextField(
                    value = saveTitle.value,
                    onValueChange = { saveTitle.value = it },
                    label = S.titleLabel,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val result = if (saveFromSelection.value) {
                            // With saveFromSelection set, the typed title goes to the selected
                            // answers, and selection ends after saving; otherwise only the message
                            // whose id is held is saved.
                            vm.saveSelectedAsPersonalReports(selectedIds.toSet(), saveTitle.value)
                        } else {
                            vm.saveAsPersonalReport(saveMessageId.value, saveTitle.value)
                        }
                        if (saveFromSelection.value) leaveSelection()
                        closeSave()
                        scope.launch { showResultSnackbar(snackbarHostState, result) }
                    },
                    content = S.saveText,
                )
            },
            dismissButton = { TextButton(onClick = closeSave, content = S.cancelSaveText) },
        )
    }

    // Clearing stops speech and leaves selection before vm.clearChat, so no read-aloud or selected
    // id outlives the messages it belonged to.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = S.clearChatTitle,
            text = S.clearChatMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        speech.stop()
                        leaveSelection()
                        vm.clearChat()
                        scope.launch { showChatClearedSnackbar(snackbarHostState) }
                    },
                    content = S.clearText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = S.cancelClearText)
            },
        )
    }
}

/** One chat entry: its text, and under it copy, read aloud and save; a long press starts selecting. */
@Composable
internal fun MessageBubble(
    msg: ChatMessage,
    isSpeaking: Boolean,
    canSave: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit,
    onEnterSelection: () -> Unit,
    onCopyAction: () -> Unit,
    onSpeakAction: () -> Unit,
    onSaveAction: () -> Unit,
) {
    // User messages sit on the right and all others on the left; each role gets its own card
    // colour, with pending writes on the error container.
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.role == "user") Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox appears only in selection mode, before the card.
        if (selectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
        // A tap toggles selection only in selection mode and does nothing otherwise; a long press
        // always calls onEnterSelection, even while selecting.
        Card(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .combinedClickable(
                    onClick = { if (selectionMode) onToggleSelection() },
                    onLongClick = onEnterSelection,
                ),
            colors = CardDefaults.cardColors(
                containerColor = when (msg.role) {
                    "user" -> colors.primaryContainer
                    "pending_write" -> colors.errorContainer
                    else -> colors.surfaceVariant
                },
            ),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(msg.text, style = MaterialTheme.typography.bodyMedium)
                // The actions are hidden on pending writes and while selecting, so taps on the
                // card are then only for selection.
                if (msg.role != "pending_write" && !selectionMode) {
                    Row {
                        IconButton(onClick = onCopyAction, content = S.copyMessageIcon)
                        // The icon and its description switch to stop while this message is being
                        // read aloud.
                        IconButton(onClick = onSpeakAction) {
                            Icon(
                                if (isSpeaking) Icons.Default.Stop else Icons.AutoMirrored.Filled.VolumeUp,
                                contentDescription = if (isSpeaking) "Спри четенето" else "Прочети на глас",
                            )
                        }
                        // The save button appears only when the caller passes canSave.
                        if (canSave) IconButton(onClick = onSaveAction, content = S.saveReportIcon)
                    }
                }
            }
        }
    }
}

/**
 * Copies only the text of this message.
 */
internal fun copyMessage(
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
    msg: ChatMessage,
) = copyText(scope, context, snackbarHostState, msg.text)

/**
 * The clip is labelled "message"; the confirmation snackbar is launched in scope because click
 * handlers cannot suspend.
 */
private fun copyText(scope: CoroutineScope, context: Context, snackbarHostState: SnackbarHostState, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", text))
    scope.launch {
        snackbarHostState.showSnackbar("\u041a\u043e\u043f\u0438\u0440\u0430\u043d\u043e.")
    }
}

/**
 * Starts selecting with the long-pressed message already selected and closes any open options
 * dialog.
 */
internal fun enterSelectionMode(
    selectedIds: SnapshotStateSet<String>,
    selectionMode: MutableState<Boolean>,
    showSelectionOptions: MutableState<Boolean>,
    id: String,
) {
    selectionMode.value = true
    showSelectionOptions.value = false
    selectedIds.add(id)
}

internal fun toggleSelected(selectedIds: SnapshotStateSet<String>, id: String) {
    // remove returns false when the id was absent, so one call flips membership: an absent id is
    // added, a present one removed.
    if (!selectedIds.remove(id)) selectedIds.add(id)
}
