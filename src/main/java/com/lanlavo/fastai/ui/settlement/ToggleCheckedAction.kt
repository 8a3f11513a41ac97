/*
 * Flips the value under its key; a missing entry counts as false and becomes true.
 */
package com.lanlavo.fastai.ui.settlement

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleCheckedAction(
    private val checked: SnapshotStateMap<String, Boolean>,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        checked[key] = !(checked[key] ?: false)
    }
}
