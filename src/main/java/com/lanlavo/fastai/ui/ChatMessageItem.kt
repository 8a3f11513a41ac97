/*
 * Adds one lazy-list row per chat message, drawn by MessageBubble with handlers built from state
 * holders owned by the caller. Selection lives in selectedIds and selectionMode, speech playback
 * in speaking, and the single-message save flow in saveFromSelection, saveTitle and saveMessageId.
 * The handlers only write these holders, so the caller decides what the new values trigger. A
 * message with role pending_write also gets confirm and discard buttons, but only while the view
 * model holds a pending write.
 */
package com.lanlavo.fastai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastai.util.SpeechIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.chatMessageItems(
  items: List<ChatMessage>,
  vm: ChatViewModel,
  selectedIds: SnapshotStateSet<String>,
  coroutineScope: CoroutineScope,
  context: Context,
  speech: SpeechIo,
  speaking: MutableState<Boolean>,
  selectionMode: MutableState<Boolean>,
  showSelectionOptions: MutableState<Boolean>,
  snackbarHostState: SnackbarHostState,
  saveFromSelection: MutableState<Boolean>,
  saveTitle: MutableState<String>,
  saveMessageId: MutableState<String>,
) {
  items(items) { msg ->
    val isSpeaking: Boolean = speaking.value
    val canSave: Boolean = vm.canSaveAsPersonalReport(msg)
    val selectionModeActive: Boolean = selectionMode.value
    val isSelected: Boolean = msg.id in selectedIds
    // The lambda reads selectedIds when clicked, not when remembered, so it stays correct after
    // other rows change the set.
    val onToggleSelection: () -> Unit = remember(msg) {
      {
        if (msg.id in selectedIds) {
          selectedIds.remove(msg.id)
        } else {
          selectedIds.add(msg.id)
        }
      }
    }
    // Entering selection mode also hides the selection options and marks this message as the first
    // selected one.
    val onEnterSelection: () -> Unit = remember(msg) {
      {
        selectionMode.value = true
        showSelectionOptions.value = false
        selectedIds.add(msg.id)
      }
    }
    val onCopyAction: () -> Unit = remember(coroutineScope, context, msg) {
      {
        // If no clipboard service is returned, nothing is copied, but the snackbar below is still
        // shown.
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("message", msg.text))
        coroutineScope.launch {
          snackbarHostState.showSnackbar("\u041a\u043e\u043f\u0438\u0440\u0430\u043d\u043e.")
        }
      }
    }
    // Because speaking is shared, tapping speak on any message while playback runs stops it
    // instead of starting this message's text.
    val onSpeakAction: () -> Unit = remember(speech, msg) {
      {
        if (speaking.value) {
          speech.stop()
          speaking.value = false
        } else {
          speech.speak(msg.text)
          speaking.value = true
        }
      }
    }
    // Marks the save as coming from this single message rather than a selection, with an empty
    // title.
    val onSaveAction: () -> Unit = remember(msg) {
      {
        saveFromSelection.value = false
        saveTitle.value = ""
        saveMessageId.value = msg.id
      }
    }
    MessageBubble(
      msg = msg,
      isSpeaking = isSpeaking,
      canSave = canSave,
      selectionMode = selectionModeActive,
      isSelected = isSelected,
      onToggleSelection = onToggleSelection,
      onEnterSelection = onEnterSelection,
      onCopyAction = onCopyAction,
      onSpeakAction = onSpeakAction,
      onSaveAction = onSaveAction,
    )
    // A pending write waits for the user to confirm or discard it.
    if (msg.role == "pending_write" && vm.pendingWrite != null) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // true confirms the pending write and false discards it.
        val onConfirm: () -> Unit = remember(vm) {
          { vm.confirmPendingWrite(true) }
        }
        Button(onClick = onConfirm) {
          Text("\u041f\u043e\u0442\u0432\u044a\u0440\u0434\u0438")
        }
        val onDiscard: () -> Unit = remember(vm) {
          { vm.confirmPendingWrite(false) }
        }
        OutlinedButton(onClick = onDiscard) {
          Text("\u041e\u0442\u043a\u0430\u0436\u0438")
        }
      }
    }
  }
}
