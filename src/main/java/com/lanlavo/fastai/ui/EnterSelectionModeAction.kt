/*
 * Captures one message and the shared selection state holders, so that a callback can pass them to
 * enterSelectionMode.
 */
package com.lanlavo.fastai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateSet

internal class EnterSelectionModeAction(
    private val msg: ChatMessage,
    private val selectedIds: SnapshotStateSet<String>,
    private val selectionModeState: MutableState<Boolean>,
    private val showSelectionOptionsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the message id is passed, so selection is tracked by id strings.
        enterSelectionMode(selectedIds, selectionModeState, showSelectionOptionsState, msg.id)
    }
}
