/*
 * Binds one message to the shared selected-id set, so that a callback toggles that message's id
 * through toggleSelected.
 */
package com.lanlavo.fastai.ui

import androidx.compose.runtime.snapshots.SnapshotStateSet

internal class ToggleSelectedAction(
    private val msg: ChatMessage,
    private val selectedIds: SnapshotStateSet<String>
) : () -> Unit {
    override fun invoke() {
        toggleSelected(selectedIds, msg.id)
    }
}
